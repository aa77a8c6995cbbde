/*
 * Tabs of the contacts pager; each pairs a title string with a page layout, and declaration order
 * gives tab position.
 */
package com.torderel.android.sc.presentation.ui.adapters

import android.support.annotation.LayoutRes
import android.support.annotation.StringRes
import com.equiis.collaborator.R

enum class ContactsTab(@param:StringRes val titleResId: Int, @param:LayoutRes val layoutRes: Int) {
    USERS(R.string.sc_users, R.layout.secure_contacts_user_list),
    CIRCLES(R.string.sc_circles, R.layout.secure_contacts_circle_list)
}
