package com.torderel.android.sc.domain.interactor

import com.torderel.android.sc.domain.model.User

/**
 * This is the interactor interface to get a list of users.
 */
interface UserListInteractor {

    /**
     * Invoked through MainThread.post, so it runs on the UI thread.
     */
    interface Callback2 {
        fun onUsersLoaded(users: List<User>)
    }
}
