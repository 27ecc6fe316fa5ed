/*
 * Provides the JavaUModuleReferenceExpression constructor, from the expressions subpackage, as a
 * function taking a Java module reference element and nullable parent.
 */
package org.jetbrains.uast.java

import com.intellij.psi.PsiJavaModuleReferenceElement

import org.jetbrains.uast.UElement
import org.jetbrains.uast.java.expressions.JavaUModuleReferenceExpression

internal inline val ModuleReferenceExpressionFactory: (PsiJavaModuleReferenceElement, UElement?) -> JavaUModuleReferenceExpression
  get() = ::JavaUModuleReferenceExpression
