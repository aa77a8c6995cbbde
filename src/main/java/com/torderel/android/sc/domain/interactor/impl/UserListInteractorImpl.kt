package com.torderel.android.sc.domain.interactor.impl

import com.torderel.android.sc.domain.executor.Executor
import com.torderel.android.sc.domain.executor.MainThread
import com.torderel.android.sc.domain.interactor.UserListInteractor
import com.torderel.android.sc.domain.interactor.base.AbstractInteractor
import com.torderel.android.sc.domain.repository.UserRepository

/**
 * This class is an implementation of [UserListInteractor] that will perform below operations:
 *  - Execute the interactor
 *  - Read and return the list of users
 *  - Notify the UI when the retrieved users are ready
 *
 */
class UserListInteractorImpl( executor: Executor,
                              mainThread: MainThread,
                              repo: UserRepository,
                              val callback: UserListInteractor.Callback2):
        AbstractInteractor(executor, mainThread),
        UserListInteractor {

    // private members of the interactor that abstract the implementation from the client
    private val mainThread3 = mainThread
    private val repository = repo

    /**
     * Called from a ThreadExecutor pool thread, so the repository read here stays off the UI
     * thread.
     */
    override fun runInBackground() {
        val users = repository.getUsers()
        // The callback runs later on the main thread, and an empty list is passed through
        // unchanged.
        mainThread3.post {
            callback.onUsersLoaded(users)
        }
    }
}
