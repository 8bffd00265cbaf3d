// Stand-in of the IDE host: a notification panel with a close button, and typed client properties of a component.
package com.intellij.ui

import com.intellij.openapi.util.Key
import java.awt.BorderLayout
import java.awt.Color
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

open class EditorNotificationPanel(background: Color) : JPanel(BorderLayout()) {
  val label = JLabel()
  val closeButton = JButton("x")

  init {
    this.background = background
    add(label, BorderLayout.CENTER)
    add(closeButton, BorderLayout.EAST)
  }

  fun setText(text: String) {
    label.text = text
  }

  fun setCloseAction(action: Runnable) = closeButton.addActionListener { action.run() }
}

object ClientProperty {
  @Suppress("UNCHECKED_CAST")
  fun <T> get(component: JComponent, key: Key<T>): T? = component.getClientProperty(key) as T?

  fun <T> put(component: JComponent, key: Key<T>, value: T) = component.putClientProperty(key, value)

  fun remove(component: JComponent, key: Key<*>) = component.putClientProperty(key, null)
}
