package org.jetbrains.uast.kotlin

import org.jetbrains.kotlin.psi.KtCollectionLiteralExpression
import org.jetbrains.uast.UElement
import org.jetbrains.uast.kotlin.KotlinUCollectionLiteralExpression

/**
 * The wrapper type comes from the expressions subpackage, unlike most creators in this package.
 */
internal object CollectionLiteralExpressionCreator : (KtCollectionLiteralExpression, UElement?) -> KotlinUCollectionLiteralExpression {
    override fun invoke(ktElement: KtCollectionLiteralExpression, parent: UElement?) = KotlinUCollectionLiteralExpression(ktElement, parent)
}
