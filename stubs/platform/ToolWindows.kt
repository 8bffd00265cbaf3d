// Stand-in of the IDE host: a project's tool windows, each in a decorator, whose content is created when first shown.
package com.intellij.openapi.wm

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.toolWindow.InternalDecoratorImpl
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

interface ToolWindow {
  val id: String
  val contentManagerIfCreated: JComponent?
}

class ToolWindowManager(private val project: Project) {
  private val toolWindows = LinkedHashMap<String, HostToolWindow>()

  val toolWindowIds: Array<String> get() = toolWindows.keys.toTypedArray()

  fun getToolWindow(id: String): ToolWindow? = toolWindows[id]

  fun registerToolWindow(id: String): ToolWindow = HostToolWindow(id).also { toolWindows[id] = it }

  /** Shows the tool window and tells the listeners on the project's message bus. */
  fun show(id: String) {
    val toolWindow = toolWindows.getValue(id)
    if (toolWindow.contentManagerIfCreated == null) {
      toolWindow.contentManagerIfCreated = JPanel().also { toolWindow.decorator.add(it, BorderLayout.CENTER) }
    }
    project.messageBus.listeners(ToolWindowManagerListener.TOPIC).forEach { it.toolWindowShown(toolWindow) }
  }

  private class HostToolWindow(override val id: String) : ToolWindowEx {
    override val decorator = InternalDecoratorImpl()
    override var contentManagerIfCreated: JComponent? = null
  }

  companion object {
    fun getInstance(project: Project): ToolWindowManager = project.service()
  }
}
