// Stand-in of the IDE host: code completion lookups, of which the stand-in host shows none.
package com.intellij.codeInsight.lookup

import com.intellij.openapi.editor.Editor

object LookupManager {
  fun getActiveLookup(editor: Editor?): Any? = null
}
