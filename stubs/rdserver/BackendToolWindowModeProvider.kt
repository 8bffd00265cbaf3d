// Stand-in of the remote-development server: which tool windows the followers of the host can see.
package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.client.ClientProjectSession

enum class BackendToolWindowMode(val isUnsupported: Boolean) { SUPPORTED(false), UNSUPPORTED(true) }

object BackendToolWindowModeProvider {
  /** The tool windows that the host lists as unsupported for followers. */
  val unsupportedToolWindowIds = HashSet<String>()

  fun getBackendToolWindowMode(id: String, session: ClientProjectSession) =
    if (id in unsupportedToolWindowIds) BackendToolWindowMode.UNSUPPORTED else BackendToolWindowMode.SUPPORTED
}
