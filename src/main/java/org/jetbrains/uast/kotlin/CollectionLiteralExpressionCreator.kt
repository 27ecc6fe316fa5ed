/*
 * Stateless singleton whose invoke wraps a collection-literal PSI node in a new
 * KotlinUCollectionLiteralExpression and hands the nullable parent straight to the constructor, so
 * one instance can serve every caller.
 */
package org.jetbrains.uast.kotlin

import org.jetbrains.kotlin.psi.KtCollectionLiteralExpression
import org.jetbrains.uast.UElement
import org.jetbrains.uast.kotlin.KotlinUCollectionLiteralExpression

internal object CollectionLiteralExpressionCreator : (KtCollectionLiteralExpression, UElement?) -> KotlinUCollectionLiteralExpression {
    override fun invoke(ktElement: KtCollectionLiteralExpression, parent: UElement?) = KotlinUCollectionLiteralExpression(ktElement, parent)
}
