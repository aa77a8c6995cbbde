/*
 * Fills WorkStatusHelper's package-private color and drawable fields from resources.
 * ButterKnife.bind(target, view) reaches the View constructor, which passes the view's context on
 * to the Context constructor where every assignment happens, so the fields are set before bind
 * returns. unbind does nothing, so the values stay in place afterwards.
 */
package com.torderel.android.ui.helper;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;

import butterknife.Unbinder;

import com.equiis.collaborator.R;

public class WorkStatusHelper_ViewBinding implements Unbinder {
    /**
     * @deprecated Use {@link #WorkStatusHelper_ViewBinding(WorkStatusHelper, Context)} for direct creation.
     *    Only present for runtime invocation through {@code ButterKnife.bind()}.
     */
    @Deprecated
    public WorkStatusHelper_ViewBinding(WorkStatusHelper target, View source) {
        this(target, source.getContext());
    }

    /**
     * ContextCompat reads each resource against the given context. colorNoDueDates and
     * imgNoDueDates reuse the created color and drawable.
     */
    public WorkStatusHelper_ViewBinding(WorkStatusHelper target, Context context) {
        // Color resource bindings
        target.colorCreated = ContextCompat.getColor(context, R.color.created);
        target.colorAssigned = ContextCompat.getColor(context, R.color.assigned);
        target.colorReviewed = ContextCompat.getColor(context, R.color.reviewed);
        target.colorCancelled = ContextCompat.getColor(context, R.color.cancelled);
        target.colorOverdue = ContextCompat.getColor(context, R.color.overdue);
        target.colorCompleted = ContextCompat.getColor(context, R.color.completed);
        target.colorNoDueDates = ContextCompat.getColor(context, R.color.created);

        // Drawable resource bindings
        target.imgCreated = ContextCompat.getDrawable(context, R.drawable.created);
        target.imgAssigned = ContextCompat.getDrawable(context, R.drawable.assign);
        target.imgReviewed = ContextCompat.getDrawable(context, R.drawable.reviewed);
        target.imgCancelled = ContextCompat.getDrawable(context, R.drawable.cancelled);
        target.imgCreatedOverdue = ContextCompat.getDrawable(context, R.drawable.created_overdue);
        target.imgOverDue = ContextCompat.getDrawable(context, R.drawable.assign_overdue);
        target.imgCompleted = ContextCompat.getDrawable(context, R.drawable.completed);
        target.imgNoDueDates = ContextCompat.getDrawable(context, R.drawable.created);

    }

    /**
     * Only resource values are assigned here, so there is no view or listener to release.
     */
    @Override
    public void unbind() {
    }
}
