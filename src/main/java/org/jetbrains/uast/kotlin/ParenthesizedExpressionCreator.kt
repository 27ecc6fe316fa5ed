/*
 * Singleton (KtParenthesizedExpression, UElement?) function; each invoke creates a separate
 * KotlinUParenthesizedExpression, so repeated calls on one node give distinct wrappers.
 */
package org.jetbrains.uast.kotlin

import org.jetbrains.kotlin.psi.KtParenthesizedExpression
import org.jetbrains.uast.UElement

internal object ParenthesizedExpressionCreator : (KtParenthesizedExpression, UElement?) -> KotlinUParenthesizedExpression {
    override fun invoke(ktElement: KtParenthesizedExpression, parent: UElement?) = KotlinUParenthesizedExpression(ktElement, parent)
}
