package com.torderel.android.sc.domain.interactor

import com.torderel.android.sc.domain.model.Circle

/**
 * This is the interactor interface to get a list of circles.
 */
interface CircleListInteractor {

    /**
     * Invoked through MainThread.post, so it runs on the UI thread.
     */
    interface Callback2 {
        fun onCirclesLoaded(circles: List<Circle>)
    }
}
