/*
 * Singleton function object that turns a KtBinaryExpression and an optional parent into a fresh
 * KotlinUBinaryExpression on each call.
 */
package org.jetbrains.uast.kotlin

import org.jetbrains.kotlin.psi.KtBinaryExpression
import org.jetbrains.uast.UElement

internal object BinaryExpressionCreator : (KtBinaryExpression, UElement?) -> KotlinUBinaryExpression {
    override fun invoke(ktElement: KtBinaryExpression, parent: UElement?) = KotlinUBinaryExpression(ktElement, parent)
}
