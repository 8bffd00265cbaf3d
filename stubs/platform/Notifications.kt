// Stand-in of the IDE host: balloon notifications, which reach the listeners on the project's message bus.
package com.intellij.notification

import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

class Notification(val displayId: String, val content: String) {
  fun notify(project: Project) = project.messageBus.listeners(Notifications.TOPIC).forEach { it.notify(this) }
}

fun interface Notifications {
  fun notify(notification: Notification)

  companion object {
    val TOPIC = Topic<Notifications>()
  }
}
