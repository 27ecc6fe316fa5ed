/*
 * Stateless singleton function that wraps a KtSuperExpression and its optional parent in a new
 * KotlinUSuperExpression on each call.
 */
package org.jetbrains.uast.kotlin

import org.jetbrains.kotlin.psi.KtSuperExpression
import org.jetbrains.uast.UElement

internal object SuperExpressionCreator : (KtSuperExpression, UElement?) -> KotlinUSuperExpression {
    override fun invoke(ktElement: KtSuperExpression, parent: UElement?) = KotlinUSuperExpression(ktElement, parent)
}
