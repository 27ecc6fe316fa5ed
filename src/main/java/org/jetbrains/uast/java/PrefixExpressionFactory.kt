/*
 * Returns the JavaUPrefixExpression constructor as a function of a prefix expression and nullable
 * parent.
 */
package org.jetbrains.uast.java

import com.intellij.psi.PsiPrefixExpression

import org.jetbrains.uast.UElement

@Suppress("NOTHING_TO_INLINE")
internal inline val PrefixExpressionFactory: (PsiPrefixExpression, UElement?) -> JavaUPrefixExpression
  get() = ::JavaUPrefixExpression
