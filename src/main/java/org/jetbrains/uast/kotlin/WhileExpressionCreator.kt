/*
 * Stateless singleton function that wraps a KtWhileExpression and its optional parent in a new
 * KotlinUWhileExpression on each call.
 */
package org.jetbrains.uast.kotlin

import org.jetbrains.kotlin.psi.KtWhileExpression
import org.jetbrains.uast.UElement

internal object WhileExpressionCreator : (KtWhileExpression, UElement?) -> KotlinUWhileExpression {
    override fun invoke(ktElement: KtWhileExpression, parent: UElement?) = KotlinUWhileExpression(ktElement, parent)
}
