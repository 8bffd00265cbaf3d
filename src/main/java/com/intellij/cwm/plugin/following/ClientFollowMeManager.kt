/*
 * Is a per-client-session service that finds the sessions of the clients following that session's
 * client, using the project's FollowMeManager and ClientSessionsManager.
 */
package com.intellij.cwm.plugin.following

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager

class ClientFollowMeManager(private val session: ClientProjectSession) {
  // The sessions of the clients that follow this session's client
  fun getFollowerSessions(): List<ClientProjectSession> =
    FollowMeManager.getInstance(session.project).getFollowers(session.clientId).mapNotNull {
      // mapNotNull drops a follower that has no connected project session.
      ClientSessionsManager.getProjectSession(session.project, it)
    }

  companion object {
    fun getInstance(session: ClientProjectSession): ClientFollowMeManager = session.getService(ClientFollowMeManager::class.java)!!
  }
}
