package com.torderel.android.sc.domain.executor

/**
 * Any implementation of this interface will handle a runnable in the UI thread.
 */
interface MainThread {
    /**
     * Implementations run the given block on the UI thread, not the caller's.
     */
    fun post(runnable: () -> Unit)
}
