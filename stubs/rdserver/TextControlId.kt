// Stand-in of the remote-development server: the id of a client's editor, naming the document it shows.
package com.jetbrains.rdserver.editors

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor

class TextControlId(val documentId: Document?)

fun Editor.getTextControlId(): TextControlId? = TextControlId(document)
