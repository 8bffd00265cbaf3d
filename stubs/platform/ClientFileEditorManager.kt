// Stand-in of the IDE host: a client session's editors, of which it holds the selected one.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Editor

class ClientFileEditorManager {
  var selectedTextEditor: Editor? = null
}
