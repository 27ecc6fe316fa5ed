/*
 * Returns the JavaArrayInitializerUCallExpression constructor as a two-argument function taking an
 * array initializer expression and a nullable parent.
 */
package org.jetbrains.uast.java

import com.intellij.psi.PsiArrayInitializerExpression

import org.jetbrains.uast.UElement

@Suppress("NOTHING_TO_INLINE")
internal inline val ArrayInitializerCallFactory: (PsiArrayInitializerExpression, UElement?) -> JavaArrayInitializerUCallExpression
  get() = ::JavaArrayInitializerUCallExpression
