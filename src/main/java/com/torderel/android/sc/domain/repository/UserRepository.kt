package com.torderel.android.sc.domain.repository

import com.torderel.android.sc.domain.model.User

/**
 * The repository for user list
 */
interface UserRepository {
    /**
     * UserListInteractorImpl calls this on a pool thread, so it may block.
     */
    fun getUsers(): List<User>
}
