/*
 * Function object that turns a KtPostfixExpression and a nullable parent into a new
 * KotlinUPostfixExpression, keeping no state between calls.
 */
package org.jetbrains.uast.kotlin

import org.jetbrains.kotlin.psi.KtPostfixExpression
import org.jetbrains.uast.UElement

internal object PostfixExpressionCreator : (KtPostfixExpression, UElement?) -> KotlinUPostfixExpression {
    override fun invoke(ktElement: KtPostfixExpression, parent: UElement?) = KotlinUPostfixExpression(ktElement, parent)
}
