/*
 * Formats user-facing messages from the messages.CodeWithMeBackendBundle resource bundle, filling
 * placeholders through MessageFormat.
 */
package com.intellij.cwm.plugin

import java.text.MessageFormat
import java.util.ResourceBundle

object CodeWithMeBackendBundle {
  private val bundle = ResourceBundle.getBundle("messages.CodeWithMeBackendBundle")

  fun message(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}
