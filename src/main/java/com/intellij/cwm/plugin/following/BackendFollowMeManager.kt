/*
 * Is the host's FollowMeManager for a project. It is bound to the project's lifetime and registers
 * the host user on creation. It checks the event thread through the application, and a follow that
 * gets re-targeted raises a host balloon.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.ui.CWMHostNotifications
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.reactive.Property

class BackendFollowMeManager(private val project: Project) : FollowMeManager(project.lifetime) {
  /**
   * Starts true, so sharing is on from the moment the project opens.
   */
  override val sessionEnabled = Property(true)

  init {
    initializeHostUser(project.lifetime)
  }

  override fun assertIsDispatchThread() = ApplicationManager.getApplication().assertIsDispatchThread()

  override fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel) {
    // The balloon's message receives the names of who, whomUser and transitiveFollowId in that
    // order; getUser throws for a client id that is not registered.
    CWMHostNotifications.showFollowingRetargeted(project, getUser(who).name, whomUser.name, getUser(transitiveFollowId).name)
  }
}
