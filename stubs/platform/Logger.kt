// Stand-in of the IDE host's log: info lines are printed, debug lines when -Didea.log.debug=true.
package com.intellij.openapi.diagnostic

class Logger(private val category: String) {
  val isDebugEnabled: Boolean get() = java.lang.Boolean.getBoolean("idea.log.debug")

  fun info(message: String) = println("INFO - $category - $message")

  fun debug(message: String) {
    if (isDebugEnabled) println("DEBUG - $category - $message")
  }
}

inline fun <reified T : Any> logger(): Logger = Logger(T::class.java.simpleName)

inline fun Logger.debug(lazyMessage: () -> String) {
  if (isDebugEnabled) debug(lazyMessage())
}
