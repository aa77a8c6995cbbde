package com.torderel.android.sc.domain.interactor.impl

import com.torderel.android.sc.domain.executor.Executor
import com.torderel.android.sc.domain.executor.MainThread
import com.torderel.android.sc.domain.interactor.CircleListInteractor
import com.torderel.android.sc.domain.interactor.base.AbstractInteractor
import com.torderel.android.sc.domain.repository.CircleRepository

/**
 * This class is an implementation of [CircleListInteractor] that will perform below operations:
 *  - Execute the interactor
 *  - Read and return the list of circles
 *  - Notify the UI when the retrieved circles are ready
 *
 */
class CircleListInteractorImpl( executor: Executor,
                                mainThread: MainThread,
                                repo: CircleRepository,
                                val callback: CircleListInteractor.Callback2):
        AbstractInteractor(executor, mainThread),
        CircleListInteractor{

    // private members of the interactor that abstract the implementation from the client
    private val mainThread2 = mainThread
    private val repository = repo


    /**
     * Called from a ThreadExecutor pool thread, so the repository read here stays off the UI
     * thread.
     */
    override fun runInBackground() {
        val circles = repository.getCircles()
        // The callback runs later on the main thread, and an empty list is passed through
        // unchanged.
        mainThread2.post {
            callback.onCirclesLoaded(circles)
        }
    }
}
