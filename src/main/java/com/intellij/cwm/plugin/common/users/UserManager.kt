/*
 * Exposes a project's follow relation, keyed by the follower with the followed client as value,
 * and the switch that turns sharing on or off.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.reactive.Property

interface UserManager {
  // Who follows whom
  val followers: IViewableMap<ClientId, ClientId>

  // True while the host shares the session
  val sessionEnabled: Property<Boolean>

  companion object {
    // Returns the FollowMeManager itself, so both views share one state.
    fun getInstance(project: Project): UserManager = FollowMeManager.getInstance(project)
  }
}
