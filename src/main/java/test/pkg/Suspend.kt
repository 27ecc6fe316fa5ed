/*
 * Suspends to call inner on a new Context.
 */
package test.pkg

suspend fun top(): Int {
    // with makes that Context the receiver for inner.
    return with(Context()) {
        inner()
    }
}
