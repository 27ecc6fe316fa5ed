/*
 * Gives the JavaConstructorUCallExpression constructor as a function of a new-expression and
 * nullable parent element.
 */
package org.jetbrains.uast.java

import com.intellij.psi.PsiNewExpression

import org.jetbrains.uast.UElement

@Suppress("NOTHING_TO_INLINE")
internal inline val ConstructorCallFactory: (PsiNewExpression, UElement?) -> JavaConstructorUCallExpression
    get() = ::JavaConstructorUCallExpression
