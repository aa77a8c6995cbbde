/*
 * Base for presenters; it keeps the executor and main-thread handle that subclasses pass at
 * construction.
 */
package com.torderel.android.sc.presentation.presenters.base

import com.torderel.android.sc.domain.executor.Executor
import com.torderel.android.sc.domain.executor.MainThread

abstract class BasePresenter(
        private val mExecutor: Executor,
        private val mMainThread: MainThread
)
