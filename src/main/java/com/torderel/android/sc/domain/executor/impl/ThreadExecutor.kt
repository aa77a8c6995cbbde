package com.torderel.android.sc.domain.executor.impl

import com.torderel.android.sc.domain.executor.Executor
import com.torderel.android.sc.domain.interactor.base.AbstractInteractor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * This class is a thread executor which implements a queue of works/interactors that need to be
 * executed, and the pool of threads it will use.
 *
 * A catch of this implementation is that it is a singleton, so calling [getExecutor]
 * will always return the same instance of the object.
 */
class ThreadExecutor
// Singleton implementation.
private constructor() : Executor {
    private val threadPool: ThreadPoolExecutor

    // The companion values are set when the class loads, before getExecutor can construct this.
    init {
        // Initialize the thread pool.
        threadPool = ThreadPoolExecutor(
                corePoolSize,
                maxPoolSize,
                keepAliveTime.toLong(),
                timeUnit,
                workQueue
        )
    }

    override fun execute(interactor: AbstractInteractor) {

        // With workQueue unbounded, tasks wait in the queue once three threads are busy instead of
        // starting new ones.
        threadPool.execute(InteractorRunnable(interactor))
    }

    private class InteractorRunnable(private val interactor: AbstractInteractor) : Runnable {

        override fun run() {
            // If this throws, reset still runs and the exception reaches the thread's uncaught
            // exception handler.
            try {
                interactor.runInBackground()
            } finally {
                // Flags are cleared once the background work has finished, even if it threw.
                interactor.reset()
            }
        }
    }

    companion object {
        // This is the object instance.
        @Volatile
        private var instance: ThreadExecutor? = null

        // These are the values of the number of threads handled (multi-threading)
        private var corePoolSize = 3
        private var maxPoolSize = 5

        // This is the amount of time we are giving (2 minutes) to an idle thread in the pool
        // if this time get reached, the thread will be killed.
        private var keepAliveTime = 60 * 2
        private val timeUnit = TimeUnit.SECONDS

        // This is the thread work queue. Once a task is popped it gets executed.
        private val workQueue = LinkedBlockingQueue<Runnable>()

        fun getExecutor(): Executor {
            if (instance == null) {
                instance = ThreadExecutor()
            }
            return instance!!
        }
    }
}
