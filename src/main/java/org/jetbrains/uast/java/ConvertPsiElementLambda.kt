/*
 * Curries el and givenParent, then a constructor, into a thunk that casts el unchecked to P and
 * constructs only when invoked.
 */
package org.jetbrains.uast.java

import com.intellij.psi.PsiElement

import org.jetbrains.uast.UElement

@Suppress("UNCHECKED_CAST")
internal inline fun <P : PsiElement> convertPsiElementLambda(
  el: PsiElement?,
  givenParent: UElement?
) =
  { ctor: (P, UElement?) -> UElement ->
    { ctor(el as P, givenParent) }
  }
