// Stand-in of the IDE host: the code model, an element and the file that holds it.
package com.intellij.psi

open class PsiElement(val name: String, open val containingFile: PsiFile?) {
  override fun toString() = name
}

class PsiFile(name: String) : PsiElement(name, null) {
  override val containingFile: PsiFile get() = this
}
