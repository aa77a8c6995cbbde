package com.torderel.android.sc.domain.interactor.base

import com.torderel.android.sc.domain.executor.Executor
import com.torderel.android.sc.domain.executor.MainThread

/**
 * This is the interactor base class to be used by all other interactor implementations.
 */
abstract class AbstractInteractor internal constructor(
        private val threadExecutor: Executor,
        private val mainThread: MainThread
) {
    @Volatile
    private var interrupted: Boolean = false
    @Volatile
    private var running: Boolean = false

    /**
     * ThreadExecutor calls this after runInBackground returns.
     */
    fun reset() {
        running = false
        interrupted = false
    }

    /**
     * Set before handing off, so the flag is already true when the background work starts.
     */
    open fun execute() {
        running = true
        threadExecutor.execute(this)
    }

    abstract fun runInBackground()
}
