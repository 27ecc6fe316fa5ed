/*
 * Exposes the JavaUImportStatement constructor as a function over any import statement base and
 * parent.
 */
package org.jetbrains.uast.java

import com.intellij.psi.PsiImportStatementBase

import org.jetbrains.uast.UElement

internal inline val ImportStatementFactory: (PsiImportStatementBase, UElement?) -> JavaUImportStatement
  get() = ::JavaUImportStatement
