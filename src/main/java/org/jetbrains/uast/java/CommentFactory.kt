/*
 * Maps a comment and optional parent to a UComment through its constructor reference.
 */
package org.jetbrains.uast.java

import com.intellij.psi.PsiComment

import org.jetbrains.uast.UComment
import org.jetbrains.uast.UElement

internal inline val CommentFactory: (PsiComment, UElement?) -> UComment
  get() = ::UComment
