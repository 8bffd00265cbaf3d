/*
 * Shows the host's balloon notifications, each tagged with a DisplayId value and worded from the
 * message bundle.
 */
package com.intellij.cwm.plugin.ui

import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.notification.Notification
import com.intellij.openapi.project.Project

// The host's balloon notifications
object CWMHostNotifications {
  /**
   * Every value here has to be among the balloon ids declared for usage statistics.
   */
  enum class DisplayId(val value: String) {
    FOLLOWING_RETARGETED("cwm.host.following.retargeted"),
  }

  fun showFollowingRetargeted(project: Project, who: String, whom: String, target: String) =
    Notification(DisplayId.FOLLOWING_RETARGETED.value,
                 CodeWithMeBackendBundle.message("notification.following.retargeted", who, whom, target)).notify(project)
}
