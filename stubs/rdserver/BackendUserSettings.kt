// Stand-in of the remote-development server: the host's settings, whose user name is the system's.
package com.jetbrains.rdserver

object BackendUserSettings {
  fun getHostUserName(): String = System.getProperty("user.name")
}
