package com.torderel.android.sc.domain.repository

import com.torderel.android.sc.domain.model.Circle

/**
 * The repository for circle list
 */
interface CircleRepository {
    /**
     * CircleListInteractorImpl calls this on a pool thread, so it may block.
     */
    fun getCircles(): List<Circle>
}
