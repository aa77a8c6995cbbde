/*
 * Loads users for a view and hands them back. load delegates to fetchUsers, which shows the
 * loading indicator and runs a new UserListInteractorImpl with this presenter as its callback. The
 * result arrives through onUsersLoaded, which gives the list to the view and then hides the
 * indicator. The executor and main thread are shared with the base class and each interactor.
 */
package com.torderel.android.sc.presentation.presenters.impl

import com.torderel.android.sc.domain.executor.Executor
import com.torderel.android.sc.domain.executor.MainThread
import com.torderel.android.sc.domain.interactor.UserListInteractor
import com.torderel.android.sc.domain.interactor.impl.UserListInteractorImpl
import com.torderel.android.sc.domain.model.User
import com.torderel.android.sc.domain.repository.UserRepository
import com.torderel.android.sc.presentation.presenters.UserListView
import com.torderel.android.sc.presentation.presenters.UserListView.UserListCallback
import com.torderel.android.sc.presentation.presenters.base.BasePresenter

class UserPresenter(
        private val executor: Executor,
        private val mainThread: MainThread,
        private val view: UserListCallback,
        private val repo: UserRepository
) : BasePresenter(executor, mainThread), UserListInteractor.Callback2, UserListView {
    /**
     * Hides the indicator shown by fetchUsers, after the users are handed over.
     */
    override fun onUsersLoaded(userList: List<User>) {
        view.showUsers(userList)
        view.hideLoading()
    }

    override fun load() {
        fetchUsers()
    }

    fun fetchUsers() {
        view.showLoading()
        UserListInteractorImpl(executor, mainThread, repo, this).execute()
    }
}
