/*
 * Exposes the JavaAnnotationArrayInitializerUCallExpression constructor as a function from an
 * annotation array initializer and optional parent.
 */
package org.jetbrains.uast.java

import com.intellij.psi.PsiArrayInitializerMemberValue

import org.jetbrains.uast.UElement

internal val AnnotationArrayInitializerCallFactory: (PsiArrayInitializerMemberValue, UElement?) -> JavaAnnotationArrayInitializerUCallExpression
  get() = ::JavaAnnotationArrayInitializerUCallExpression
