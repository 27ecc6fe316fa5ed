/*
 * Function object that turns a KtPrefixExpression and a nullable parent into a new
 * KotlinUPrefixExpression, keeping no state between calls.
 */
package org.jetbrains.uast.kotlin

import org.jetbrains.kotlin.psi.KtPrefixExpression
import org.jetbrains.uast.UElement

internal object PrefixExpressionCreator : (KtPrefixExpression, UElement?) -> KotlinUPrefixExpression {
    override fun invoke(ktElement: KtPrefixExpression, parent: UElement?) = KotlinUPrefixExpression(ktElement, parent)
}
