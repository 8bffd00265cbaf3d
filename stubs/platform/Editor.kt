// Stand-in of the IDE host: a document and an editor showing it.
package com.intellij.openapi.editor

class Document

class Editor(val document: Document)
