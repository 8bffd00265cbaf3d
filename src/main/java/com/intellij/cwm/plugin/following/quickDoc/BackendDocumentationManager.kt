/*
 * Mirrors quick documentation popups from the current session to every session following it. Each
 * call to doShowJavaDocInfo takes a new id from a counter and uses it to tag the documentation
 * session. For the local session the superclass popup is shown. For a remote session, its
 * BackendQuickDocHost is asked to fetch documentation, but only when that follower's selected
 * editor shows the same synchronized document. Closing the popup runs the caller's callback and
 * then closes the session with that id for every follower.
 */
package com.intellij.cwm.plugin.following.quickDoc

import com.intellij.codeInsight.documentation.DocumentationComponent
import com.intellij.codeInsight.documentation.DocumentationManager
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.cwm.plugin.following.ClientFollowMeManager
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.ClientFileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ActionCallback
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.ui.popup.PopupUpdateProcessor
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.editors.getTextControlId
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger

class BackendDocumentationManager(project: Project) : DocumentationManager(project) {

  /**
   * incrementAndGet hands out 1, 2, 3 and so on, so the first session id is 1 and no id repeats
   * within one instance.
   */
  private val idCounter = AtomicInteger(0)
  // Id of the documentation session last shown in the local session.
  private var currentSessionId: Int = 0

  override fun cancelAndFetchDocInfoByLink(component: DocumentationComponent, provider: DocumentationManager.DocumentationCollector): ActionCallback {
    val originalElement = provider.getElement(false)
    // Followers get the linked element under currentSessionId rather than a fresh id, so they stay
    // in the session that is already shown.
    originalElement?.let {
      forEachFollower { session ->
        showJavaDocInfoFor(session, it, currentSessionId)
      }
    }
    return super.cancelAndFetchDocInfoByLink(component, provider)
  }

  override fun doShowJavaDocInfo(
    elementFuture: CompletableFuture<out PsiElement?>, requestFocus: Boolean, updateProcessor: PopupUpdateProcessor,
    originalElement: PsiElement?, closeCallback: Runnable?, documentation: String?, useStoredPopupSize: Boolean, onAutoUpdate: Boolean,
  ) {
    // Nothing is shown, even locally, when there is no editor or the element has no containing
    // file.
    val originalEntityEditor = editor ?: return
    val originalEntityFile = originalElement?.containingFile ?: return
    val sessionId = idCounter.incrementAndGet()
    // This runnable becomes the local popup's close callback, so closing that popup also closes
    // every follower's session with the same id.
    val closeAllFollowers = Runnable {
      closeCallback?.run()
      forEachFollower { session ->
        closeDocInfo(session, sessionId)
      }
    }

    // Shows the popup locally, or asks a remote client to fetch the documentation for its editor.
    fun show(session: ClientProjectSession, clientEditor: Editor?, psiFile: PsiFile, sessionId: Int, closeAllFollowers: Runnable) {
      if (session.isLocal) {
        currentSessionId = sessionId
        super.doShowJavaDocInfo(elementFuture, requestFocus, updateProcessor, originalElement, closeAllFollowers, documentation, useStoredPopupSize, onAutoUpdate)
      } else if (clientEditor != null) {
        val quickDocHost = BackendQuickDocHost.getInstance(session)
        quickDocHost.fetchDocumentation(clientEditor, psiFile, sessionId)
      }
    }

    // The current session is passed its own editor directly; only followers go through document
    // matching.
    show(ClientSessionsUtil.getCurrentSession(project), originalEntityEditor, originalEntityFile, sessionId, closeAllFollowers)

    forEachFollower { followerSession ->
      val clientEditor = if (followerSession.isLocal) null else findMatchingClientEditor(followerSession, originalEntityEditor.document)
      show(followerSession, clientEditor, originalEntityFile, sessionId, closeAllFollowers)
    }
  }

  fun closeDocInfo(followerSession: ClientProjectSession, sessionId: Int) {
    if (followerSession.isLocal) {
      docInfoHint?.let { hint ->
        if (hint.isVisible) hint.cancel()
      }
    } else {
      val quickDocHost = BackendQuickDocHost.getInstance(followerSession)
      quickDocHost.closeDocSession(sessionId)
    }
  }

  fun showJavaDocInfoFor(followerSession: ClientProjectSession, originalElement: PsiElement, sessionId: Int) {
    if (followerSession.isLocal) {
      currentSessionId = sessionId
      // Take focus only when no lookup is active in the editor.
      val requestFocus = LookupManager.getActiveLookup(editor) == null
      showJavaDocInfo(originalElement, null, requestFocus, null)
    } else {
      // The remote path needs the host editor's document to find the follower's editor; without
      // one it returns silently.
      val entityDocument = (editor ?: return).document
      val originalEntityFile = originalElement.containingFile ?: return
      val entityEditor = findMatchingClientEditor(followerSession, entityDocument) ?: return
      BackendQuickDocHost.getInstance(followerSession).fetchDocumentation(entityEditor, originalEntityFile, originalElement, null, sessionId)
    }
  }

  private fun forEachFollower(action: (ClientProjectSession) -> Unit) {
    ClientFollowMeManager.getInstance(ClientSessionsUtil.getCurrentSession(project)).getFollowerSessions().forEach {
      action(it)
    }
  }

  private fun findMatchingClientEditor(followerSession: ClientProjectSession, entityDocument: Document): Editor? {
    // A null here means the document is not synchronized to the follower's application session, so
    // no editor can match.
    val serverSynchronizer = BackendDocumentHost.getInstance(followerSession.appSession).tryGetSynchronizer(entityDocument) ?: return null
    val docId = serverSynchronizer.documentId ?: return null

    val fileEditorManager = followerSession.getService(ClientFileEditorManager::class.java)
                            ?: error("No ClientFileEditorManager in session: $followerSession")
    val entityEditor = fileEditorManager.selectedTextEditor ?: return null

    // For example, if the follower is viewing a different file, its document id differs, null is
    // returned and no documentation is fetched.
    if (docId != entityEditor.getTextControlId()?.documentId) return null

    return entityEditor
  }
}
