/*
 * Stateless singleton function that turns a KtIsExpression and its optional parent into a fresh
 * KotlinUTypeCheckExpression on each call.
 */
package org.jetbrains.uast.kotlin

import org.jetbrains.kotlin.psi.KtIsExpression
import org.jetbrains.uast.UElement

internal object TypeCheckExpressionCreator : (KtIsExpression, UElement?) -> KotlinUTypeCheckExpression {
    override fun invoke(ktElement: KtIsExpression, parent: UElement?) = KotlinUTypeCheckExpression(ktElement, parent)
}
