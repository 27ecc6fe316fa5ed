/*
 * Provides the JavaUNamedExpression constructor as the conversion function for an annotation
 * name-value pair and its parent.
 */
package org.jetbrains.uast.java

import com.intellij.psi.PsiNameValuePair

import org.jetbrains.uast.UElement
import org.jetbrains.uast.java.expressions.JavaUNamedExpression

internal inline val NameValuePairFactory: (PsiNameValuePair, UElement?) -> JavaUNamedExpression
  get() = ::JavaUNamedExpression
