/*
 * Stateless singleton that can be passed wherever a (KtCallableReferenceExpression, UElement?)
 * function is expected; each call builds a new KotlinUCallableReferenceExpression and passes the
 * parent through unchanged, even when it is null.
 */
package org.jetbrains.uast.kotlin

import org.jetbrains.kotlin.psi.KtCallableReferenceExpression
import org.jetbrains.uast.UElement

internal object CallableReferenceExpressionCreator : (KtCallableReferenceExpression, UElement?) -> KotlinUCallableReferenceExpression {
    override fun invoke(ktElement: KtCallableReferenceExpression, parent: UElement?): KotlinUCallableReferenceExpression =
            KotlinUCallableReferenceExpression(ktElement, parent)
}
