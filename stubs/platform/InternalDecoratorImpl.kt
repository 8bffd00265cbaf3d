// Stand-in of the IDE host: the panel around a tool window's content, with an optional header above it.
package com.intellij.toolWindow

import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

class InternalDecoratorImpl : JPanel(BorderLayout()) {
  private var header: JComponent? = null

  val headerComponent: JComponent? get() = header

  fun setHeaderComponent(component: JComponent?) {
    header?.let(::remove)
    header = component
    component?.let { add(it, BorderLayout.NORTH) }
  }
}
