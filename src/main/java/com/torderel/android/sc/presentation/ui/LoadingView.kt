/*
 * Lets a presenter show and hide a view's progress indicator.
 */
package com.torderel.android.sc.presentation.ui

interface LoadingView {
    fun showLoading()
    fun hideLoading()
}
