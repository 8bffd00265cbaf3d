/*
 * Keeps the quick-documentation requests that the host forwards to one remote client session. They
 * sit in an observable map keyed by documentation session id, which the client side watches:
 * fetching adds or replaces an entry and closing removes it.
 */
package com.intellij.cwm.plugin.following.quickDoc

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.reactive.ViewableMap

// The host's end of quick documentation for one remote client
class BackendQuickDocHost(val session: ClientProjectSession) {
  // What the client is asked to show: the element, or the one at the caret of its editor when null
  class DocRequest(val editor: Editor, val psiFile: PsiFile, val element: PsiElement?, val documentation: String?)

  /**
   * Private and mutable, so only this class writes to it; the public getter returns it as the
   * read-only IViewableMap.
   */
  private val myDocSessions = ViewableMap<Int, DocRequest>()

  // By documentation session id; the client side reads it
  val docSessions: IViewableMap<Int, DocRequest> get() = myDocSessions

  /**
   * This short form sends no element and no text, meaning the element at the client's caret.
   */
  fun fetchDocumentation(editor: Editor, psiFile: PsiFile, sessionId: Int) = fetchDocumentation(editor, psiFile, null, null, sessionId)

  fun fetchDocumentation(editor: Editor, psiFile: PsiFile, element: PsiElement?, documentation: String?, sessionId: Int) {
    // Setting an id that already exists replaces its request, so a followed link updates the same
    // session instead of opening another.
    myDocSessions[sessionId] = DocRequest(editor, psiFile, element, documentation)
  }

  fun closeDocSession(sessionId: Int) {
    myDocSessions.remove(sessionId)
  }

  companion object {
    fun getInstance(session: ClientProjectSession): BackendQuickDocHost = session.getService(BackendQuickDocHost::class.java)!!
  }
}
