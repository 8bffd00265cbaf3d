// Stand-in of the IDE host: quick documentation, shown in a popup on the host's screen.
package com.intellij.codeInsight.documentation

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ActionCallback
import com.intellij.psi.PsiElement
import com.intellij.ui.popup.PopupUpdateProcessor
import java.util.concurrent.CompletableFuture

open class DocumentationManager(val project: Project) {
  /** The editor that the host invoked documentation in. */
  var editor: Editor? = null
    private set
  var docInfoHint: JBPopup? = null
    private set

  /** The host's quick documentation action on [element] in [editor]. */
  fun showJavaDocInfo(editor: Editor, element: PsiElement) {
    this.editor = editor
    showJavaDocInfo(element, element, true, null)
  }

  fun showJavaDocInfo(element: PsiElement, original: PsiElement?, requestFocus: Boolean, closeCallback: Runnable?) =
    doShowJavaDocInfo(CompletableFuture.completedFuture(element), requestFocus, PopupUpdateProcessor(), original, closeCallback, null, false, false)

  /**
   * In this stub the element future is joined on the spot and the other arguments go unused,
   * whereas the IDE computes documentation in the background and uses them to shape its popup.
   */
  protected open fun doShowJavaDocInfo(
    elementFuture: CompletableFuture<out PsiElement?>, requestFocus: Boolean, updateProcessor: PopupUpdateProcessor,
    originalElement: PsiElement?, closeCallback: Runnable?, documentation: String?, useStoredPopupSize: Boolean, onAutoUpdate: Boolean,
  ) {
    docInfoHint?.cancel()
    docInfoHint = JBPopup(DocumentationComponent(elementFuture.join()), closeCallback)
  }

  /** A link clicked in [component]: it shows the element that [provider] collects. */
  open fun cancelAndFetchDocInfoByLink(component: DocumentationComponent, provider: DocumentationCollector): ActionCallback {
    component.element = provider.getElement(false)
    return ActionCallback(true)
  }

  class DocumentationCollector(private val element: PsiElement?) {
    fun getElement(onHover: Boolean): PsiElement? = element
  }
}

class DocumentationComponent(var element: PsiElement?)

/** The documentation popup; cancelling it runs its close callback once. */
class JBPopup(val component: DocumentationComponent, private val closeCallback: Runnable?) {
  var isVisible = true
    private set

  fun cancel() {
    if (!isVisible) return
    isVisible = false
    closeCallback?.run()
  }
}
