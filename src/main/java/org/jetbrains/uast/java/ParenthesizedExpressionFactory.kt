/*
 * Returns the JavaUParenthesizedExpression constructor as a function from a parenthesized
 * expression and nullable parent.
 */
package org.jetbrains.uast.java

import com.intellij.psi.PsiParenthesizedExpression

import org.jetbrains.uast.UElement

@Suppress("NOTHING_TO_INLINE")
internal inline val ParenthesizedExpressionFactory: (PsiParenthesizedExpression, UElement?) -> JavaUParenthesizedExpression
  get() = ::JavaUParenthesizedExpression
