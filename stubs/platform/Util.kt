// Stand-in of the IDE host: typed keys of user data, and the result of an action.
package com.intellij.openapi.util

class Key<T>(private val name: String) {
  override fun toString() = name

  companion object {
    fun <T> create(name: String) = Key<T>(name)
  }
}

/**
 * Fixed once made, unlike IntelliJ's, which setDone changes later.
 */
class ActionCallback(val isDone: Boolean)
