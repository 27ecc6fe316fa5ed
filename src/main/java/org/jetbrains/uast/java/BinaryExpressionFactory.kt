/*
 * Hands out the JavaUBinaryExpression constructor, typed as a function of a binary expression and
 * nullable parent.
 */
package org.jetbrains.uast.java

import com.intellij.psi.PsiBinaryExpression

import org.jetbrains.uast.UElement

@Suppress("NOTHING_TO_INLINE")
internal inline val BinaryExpressionFactory: (PsiBinaryExpression, UElement?) -> JavaUBinaryExpression
  get() = ::JavaUBinaryExpression
