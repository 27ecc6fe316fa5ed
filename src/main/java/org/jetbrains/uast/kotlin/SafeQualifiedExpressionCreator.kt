/*
 * Stateless singleton that produces a KotlinUSafeQualifiedExpression for each
 * KtSafeQualifiedExpression it receives and forwards the parent, which may be null, unchanged.
 */
package org.jetbrains.uast.kotlin

import org.jetbrains.kotlin.psi.KtSafeQualifiedExpression
import org.jetbrains.uast.UElement

internal object SafeQualifiedExpressionCreator : (KtSafeQualifiedExpression, UElement?) -> KotlinUSafeQualifiedExpression {
    override fun invoke(ktElement: KtSafeQualifiedExpression, parent: UElement?) = KotlinUSafeQualifiedExpression(ktElement, parent)
}
