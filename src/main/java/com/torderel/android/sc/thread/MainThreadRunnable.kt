package com.torderel.android.sc.thread

/**
 * This class is a wrapper around the runnable that we will execute on the main thread.
 */
internal class MainThreadRunnable(private val runnable: () -> Unit) : Runnable {
    /**
     * Adapts the Kotlin lambda to the Runnable that Handler.post needs.
     */
    override fun run() {
        runnable()
    }
}
