/*
 * Holds one user's names, id, alias, thumbnail URL, status and collaboration flag in read-only
 * properties.
 */
package com.torderel.android.sc.domain.model

import com.torderel.android.sc.util.IntBoolean

/**
 * User model
 */
data class User(
        val firstName: String,
        val lastName: String,
        val id: String,
        val alias: String,
        val thumbnailUrl: String,
        val status: String,
        val canCollaborate: IntBoolean
) {

    override fun toString(): String {
        // Joins first and last name with one space, so an empty lastName leaves a trailing space.
        return "$firstName $lastName"
    }
}
