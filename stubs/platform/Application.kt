// Stand-in of the IDE host: the application, whose model is touched on the Swing event thread only.
package com.intellij.openapi.application

import javax.swing.SwingUtilities

class Application {
  fun assertIsDispatchThread() = check(SwingUtilities.isEventDispatchThread()) { "Access is allowed from the event dispatch thread only" }
}

object ApplicationManager {
  private val application = Application()

  fun getApplication() = application
}
