/*
 * Supplies the JavaUCatchClause constructor as a catch-section conversion function.
 */
package org.jetbrains.uast.java

import com.intellij.psi.PsiCatchSection

import org.jetbrains.uast.UElement

internal inline val CatchClauseFactory: (PsiCatchSection, UElement?) -> JavaUCatchClause
  get() = ::JavaUCatchClause
