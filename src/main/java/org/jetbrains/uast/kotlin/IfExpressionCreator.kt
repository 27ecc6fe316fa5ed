/*
 * Stateless function object that wraps a KtIfExpression and its optional parent in a fresh
 * KotlinUIfExpression on each call.
 */
package org.jetbrains.uast.kotlin

import org.jetbrains.kotlin.psi.KtIfExpression
import org.jetbrains.uast.UElement

internal object IfExpressionCreator : (KtIfExpression, UElement?) -> KotlinUIfExpression {
    override fun invoke(ktElement: KtIfExpression, parent: UElement?) = KotlinUIfExpression(ktElement, parent)
}
