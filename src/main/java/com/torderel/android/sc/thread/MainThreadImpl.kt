package com.torderel.android.sc.thread

import android.os.Handler
import android.os.Looper
import com.torderel.android.sc.domain.executor.MainThread

/**
 * This class makes sure that the runnable we provide will be run on the main UI thread.
 */
class MainThreadImpl private constructor() : MainThread {
    /**
     * Bound to the main looper, so everything posted here runs on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun post(runnable: () -> Unit) {
        mainHandler.post(MainThreadRunnable(runnable))
    }

    companion object {
        private var instance: MainThread? = null

        fun getMainThread(): MainThread {
            // Created on the first call, then reused.
            if (instance == null) instance = MainThreadImpl()
            return instance!!
        }
    }
}
