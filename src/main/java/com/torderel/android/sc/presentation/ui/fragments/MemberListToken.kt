/*
 * Holds the generic type UserList<User> so Gson can parse circle member lists.
 */
package com.torderel.android.sc.presentation.ui.fragments

import com.google.gson.reflect.TypeToken
import com.torderel.android.sc.domain.model.User
import com.torderel.android.sc.util.UserList

class MemberListToken : TypeToken<UserList<User>>()
