/*
 * Turns an elvis binary expression into UAST by delegating to createElvisExpression, with the
 * result typed only as UExpression.
 */
package org.jetbrains.uast.kotlin

import org.jetbrains.kotlin.psi.KtBinaryExpression
import org.jetbrains.uast.UElement
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.kotlin.createElvisExpression

/**
 * Takes the same KtBinaryExpression input as BinaryExpressionCreator, so the caller decides which
 * creator applies.
 */
internal object ElvisExpressionCreator : (KtBinaryExpression, UElement?) -> UExpression {
    override fun invoke(ktElement: KtBinaryExpression, parent: UElement?) = createElvisExpression(ktElement, parent)
}
