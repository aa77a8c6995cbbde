/*
 * Declares the user list contract: a loadable presenter plus the view callback that receives the
 * users.
 */
package com.torderel.android.sc.presentation.presenters

import com.torderel.android.sc.domain.model.User
import com.torderel.android.sc.presentation.ui.LoadingView

interface UserListView : ContactsLoader {
    interface UserListCallback : LoadingView {
        fun showUsers(userList: List<User>)
    }
}
