/*
 * Gives the JavaUTypeReferenceExpression constructor as a function over a type element and parent.
 */
package org.jetbrains.uast.java

import com.intellij.psi.PsiTypeElement

import org.jetbrains.uast.UElement

internal val TypeReferenceExpressionFactory: (PsiTypeElement, UElement?) -> JavaUTypeReferenceExpression
  get() = ::JavaUTypeReferenceExpression
