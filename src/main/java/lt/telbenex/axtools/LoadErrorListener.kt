package lt.telbenex.axtools

/** Notified that the page failed to load. */
fun interface LoadErrorListener {
    /**
     * Carries no failure details; being a fun interface, a lambda can implement it.
     */
    fun onLoadError()
}
