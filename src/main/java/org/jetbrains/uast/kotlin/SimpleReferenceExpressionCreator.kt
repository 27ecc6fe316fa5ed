/*
 * Function object that wraps a KtSimpleNameExpression and its nullable parent in a new
 * KotlinUSimpleReferenceExpression on each call, holding no state.
 */
package org.jetbrains.uast.kotlin

import org.jetbrains.kotlin.psi.KtSimpleNameExpression
import org.jetbrains.uast.UElement

internal object SimpleReferenceExpressionCreator : (KtSimpleNameExpression, UElement?) -> KotlinUSimpleReferenceExpression {
    override fun invoke(ktElement: KtSimpleNameExpression, parent: UElement?) = KotlinUSimpleReferenceExpression(ktElement, parent)
}
