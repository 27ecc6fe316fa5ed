package test.pkg

class Context {
    // inner and suspendPrivate call each other
    public suspend fun inner(): Int {
        return suspendPrivate()
    }

    /**
     * Private, so code outside Context reaches it only through inner.
     */
    private suspend fun suspendPrivate(): Int {
        return inner()
    }
}
