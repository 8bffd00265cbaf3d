// Stand-in of the IDE host: the id of a client of the session, the host's own included.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  override fun toString() = value

  companion object {
    val localId = ClientId("Host")

    /** The client that a call runs for: the host, unless it runs inside [withClientId]. */
    var current = localId
      private set

    fun <T> withClientId(clientId: ClientId, action: () -> T): T {
      val previous = current
      current = clientId
      try {
        return action()
      }
      finally {
        current = previous
      }
    }
  }
}
