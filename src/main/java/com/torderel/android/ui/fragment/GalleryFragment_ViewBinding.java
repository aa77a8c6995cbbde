/*
 * Assigns GalleryFragment's pager, buttons and navigation group from views found by ID in the
 * inflated layout, and routes clicks on the next and prev buttons to its next and prev methods.
 * unbind undoes both and may run only once per binding.
 */
package com.torderel.android.ui.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.equiis.collaborator.R;
import com.torderel.android.ui.view.HackyViewPager;

public class GalleryFragment_ViewBinding implements Unbinder {
    private GalleryFragment target;

    private View nextView;
    private View prevView;

    public GalleryFragment_ViewBinding(final GalleryFragment target, View source) {
        this.target = target;

        View view;
        // These Utils lookups throw IllegalStateException naming the quoted field when the ID is
        // missing from the layout or the view has another type.
        target.galley = Utils.findRequiredViewAsType(source, R.id.vp_gallery, "field 'galley'", HackyViewPager.class);
        view = Utils.findRequiredView(source, R.id.b_next, "field 'next' and method 'next'");
        target.next = Utils.castView(view, R.id.b_next, "field 'next'", Button.class);
        nextView = view;
        // DebouncingOnClickListener drops repeat clicks that arrive before it re-enables itself.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                // castParam casts the clicked view to Button to match the parameter of next.
                target.next(Utils.castParam(clicked, "doClick", 0, "next", 0, Button.class));
            }
        });
        view = Utils.findRequiredView(source, R.id.b_prev, "field 'prev' and method 'prev'");
        target.prev = Utils.castView(view, R.id.b_prev, "field 'prev'", Button.class);
        prevView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.prev(Utils.castParam(clicked, "doClick", 0, "prev", 0, Button.class));
            }
        });
        target.navigationButtons = Utils.findRequiredViewAsType(source, R.id.vg_navigation_button, "field 'navigationButtons'", ViewGroup.class);
    }

    @Override
    public void unbind() {
        GalleryFragment target = this.target;
        // A second unbind is an error rather than a no-op.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.galley = null;
        target.next = null;
        target.prev = null;
        target.navigationButtons = null;

        // Listeners are removed so the buttons no longer reference the fragment.
        nextView.setOnClickListener(null);
        nextView = null;
        prevView.setOnClickListener(null);
        prevView = null;
    }
}
