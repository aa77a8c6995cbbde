/*
 * Loads circles for a view and hands them back. load delegates to fetchCircles, which shows the
 * loading indicator and runs a new CircleListInteractorImpl with this presenter as its callback.
 * The result comes back through onCirclesLoaded, which passes the list to the view and then hides
 * the indicator. The same executor and main thread go to both the base class and each interactor.
 */
package com.torderel.android.sc.presentation.presenters.impl

import com.torderel.android.sc.domain.executor.Executor
import com.torderel.android.sc.domain.executor.MainThread
import com.torderel.android.sc.domain.interactor.CircleListInteractor
import com.torderel.android.sc.domain.interactor.impl.CircleListInteractorImpl
import com.torderel.android.sc.domain.model.Circle
import com.torderel.android.sc.domain.repository.CircleRepository
import com.torderel.android.sc.presentation.presenters.CircleListView
import com.torderel.android.sc.presentation.presenters.CircleListView.CircleListCallback
import com.torderel.android.sc.presentation.presenters.base.BasePresenter

class CirclePresenter(
        private val executor: Executor,
        private val mainThread: MainThread,
        private val view: CircleListCallback,
        private val repo: CircleRepository
) : BasePresenter(executor, mainThread), CircleListInteractor.Callback2, CircleListView {
    /**
     * Shows the list before hiding the indicator, so the indicator from fetchCircles stays up
     * until the data is bound.
     */
    override fun onCirclesLoaded(CircleList: List<Circle>) {
        view.showCircles(CircleList)
        view.hideLoading()
    }

    override fun load() {
        fetchCircles()
    }

    /**
     * Each call builds a fresh interactor, so repeated loads each run their own request.
     */
    fun fetchCircles() {
        view.showLoading()
        CircleListInteractorImpl(executor, mainThread, repo, this).execute()
    }
}
