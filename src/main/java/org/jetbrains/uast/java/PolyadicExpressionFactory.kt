/*
 * Returns the JavaUPolyadicExpression constructor as a function of a polyadic expression and
 * nullable parent.
 */
package org.jetbrains.uast.java

import com.intellij.psi.PsiPolyadicExpression

import org.jetbrains.uast.UElement

@Suppress("NOTHING_TO_INLINE")
internal inline val PolyadicExpressionFactory: (PsiPolyadicExpression, UElement?) -> JavaUPolyadicExpression
  get() = ::JavaUPolyadicExpression
