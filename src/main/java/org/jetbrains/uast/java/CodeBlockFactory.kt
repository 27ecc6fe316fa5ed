/*
 * Supplies the JavaUCodeBlockExpression constructor, typed over a code block and nullable parent.
 */
package org.jetbrains.uast.java

import com.intellij.psi.PsiCodeBlock

import org.jetbrains.uast.UElement

internal val CodeBlockFactory: (PsiCodeBlock, UElement?) -> JavaUCodeBlockExpression
  get() = ::JavaUCodeBlockExpression
