/*
 * Holds a circle's id, name and member count, plus a member list that get(i) reads by index.
 */
package com.torderel.android.sc.domain.model

import com.torderel.android.sc.util.UserList

/**
 * Circle model
 */
data class Circle(
        val circleId: Int,
        val name: String,
        val nMembers: Int
        ) {


    /**
     * Declared outside the constructor, so equals, hashCode and copy ignore it.
     */
    @Transient
    var memberList: List<User> = UserList()

    override fun toString(): String {
        return name
    }

    fun get(i: Int): User {
        return memberList[i]
    }
}
