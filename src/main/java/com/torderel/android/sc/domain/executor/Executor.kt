package com.torderel.android.sc.domain.executor

import com.torderel.android.sc.domain.interactor.base.AbstractInteractor

/**
 * This executor will handle [AbstractInteractor] implementations.
 * Classes implementing this interface must make sure that the [execute] method does not block the
 *  calling thread. In this case that thread will be the UI Thread so the UI will freeze.
 */
interface Executor {
    /**
     * This method should call the [AbstractInteractor.runInBackground] method in a background thread.
     *
     * Calling this method should **NOT** block. Because the interactors executed with this
     * method are long-running operations, the implementation of this method should handle
     * starting a new thread (or reusing an existing one im some cases) to execute the operations.
     *
     * See [AbstractInteractor] and [AbstractInteractor.execute].
     */
    fun execute(interactor: AbstractInteractor)
}
