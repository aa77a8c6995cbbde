/*
 * Contract for anything that can start loading its contact data.
 */
package com.torderel.android.sc.presentation.presenters

interface ContactsLoader {
    fun load()
}
