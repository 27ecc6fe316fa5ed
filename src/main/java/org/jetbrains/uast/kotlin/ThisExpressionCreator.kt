/*
 * Stateless singleton function that wraps a KtThisExpression and its optional parent in a new
 * KotlinUThisExpression on each call.
 */
package org.jetbrains.uast.kotlin

import org.jetbrains.kotlin.psi.KtThisExpression
import org.jetbrains.uast.UElement

internal object ThisExpressionCreator : (KtThisExpression, UElement?) -> KotlinUThisExpression {
    override fun invoke(ktElement: KtThisExpression, parent: UElement?) = KotlinUThisExpression(ktElement, parent)
}
