// Stand-in of the remote-development server: the host's documents as synchronised with a client, the Document being its own id.
package com.jetbrains.rdserver.document

import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.editor.Document

class BackendDocumentHost {
  fun tryGetSynchronizer(document: Document): Synchronizer? = Synchronizer(document)

  class Synchronizer(val documentId: Document?)

  companion object {
    fun getInstance(session: ClientSession): BackendDocumentHost = session.getService(BackendDocumentHost::class.java)!!
  }
}
