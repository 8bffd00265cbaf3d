// Stand-in of the IDE host: the colours of its theme.
package com.intellij.util.ui

import java.awt.Color

object JBUI {
  object CurrentTheme {
    object Validator {
      /**
       * A fixed colour in this stub, whereas in the IDE this colour follows the theme.
       */
      fun warningBackgroundColor() = Color(0xFFF4D6)
    }
  }
}
