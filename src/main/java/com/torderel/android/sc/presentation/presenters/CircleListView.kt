/*
 * Declares the circle list contract: a loadable presenter plus the view callback that receives the
 * circles.
 */
package com.torderel.android.sc.presentation.presenters

import com.torderel.android.sc.domain.model.Circle
import com.torderel.android.sc.presentation.ui.LoadingView

interface CircleListView : ContactsLoader {
    interface CircleListCallback : LoadingView {
        fun showCircles(circleList: List<Circle>)
    }
}
