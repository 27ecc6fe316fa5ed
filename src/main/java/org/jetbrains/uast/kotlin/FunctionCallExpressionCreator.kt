/*
 * Singleton function object that builds a new KotlinUFunctionCallExpression from any KtCallElement
 * and nullable parent on every call.
 */
package org.jetbrains.uast.kotlin

import org.jetbrains.kotlin.psi.KtCallElement
import org.jetbrains.uast.UElement

internal object FunctionCallExpressionCreator : (KtCallElement, UElement?) -> KotlinUFunctionCallExpression {
    override fun invoke(ktElement: KtCallElement, parent: UElement?) = KotlinUFunctionCallExpression(ktElement, parent)
}
