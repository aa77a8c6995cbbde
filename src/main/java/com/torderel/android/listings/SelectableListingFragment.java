/*
 * Adds a favorite-type filter to ListingFragment. Clicking filterClickListener opens a dialog
 * holding a FavoriteTypeSelector seeded with a copy of the current selection. On confirm, pending
 * is refilled with the selection as it stood before the dialog. If the confirmed set differs from
 * it, the new set is shown on iconView, pushed into filter and reported through
 * onSelectionChanged. commitPending applies whatever pending holds and then sets it to null.
 */
package com.torderel.android.listings;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import com.torderel.android.favorite.FavoriteType;
import com.torderel.android.favorite.FavoriteTypeSelector;
import com.torderel.android.model.TaskFilter;

import java.util.HashSet;
import java.util.Set;

public abstract class SelectableListingFragment extends ListingFragment {

    protected ImageView iconView;
    protected TaskFilter filter;
    /**
     * The set currently shown on iconView and given to filter.
     */
    private Set<FavoriteType> selected = new HashSet<>();
    private Set<FavoriteType> pending = new HashSet<>();
    protected View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            FavoriteTypeSelector selector = new FavoriteTypeSelector(getActivity());
            final AlertDialog dialog = builder.create();
            dialog.setView(selector.createView(new FavoriteTypeSelector.OnSelectionConfirmedListener() {
                @Override public void onSelectionConfirmed(Set<FavoriteType> selected) {
                    dialog.dismiss();
                    // pending is null after commitPending, so it is recreated here before use.
                    if (pending == null)
                        pending = new HashSet<>();
                    else
                        pending.clear();
                    pending.addAll(SelectableListingFragment.this.selected);
                    // Sets compare by contents, so confirming an unchanged choice skips both the
                    // filter update and the callback.
                    if (!selected.equals(pending)) {
                        applySelection(selected);
                        onSelectionChanged();
                    }
                }
            }, new HashSet<>(SelectableListingFragment.this.selected)));
            dialog.show();
        }
    };

    protected abstract void onSelectionChanged();

    /**
     * The argument is copied, not kept. Icon: no types shows CLEAR, one type shows its own icon,
     * and more than one shows MULTIPLE.
     */
    protected void showSelection(Set<FavoriteType> selected) {
        this.selected.clear();
        this.selected.addAll(selected);
        if (selected.size() == 0)
            iconView.setImageResource(FavoriteType.CLEAR.getIconRes());
        else if (selected.size() == 1)
            iconView.setImageResource(selected.iterator().next().getIconRes());
        else if (selected.size() > 1)
            iconView.setImageResource(FavoriteType.MULTIPLE.getIconRes());
    }

    private void applySelection(Set<FavoriteType> selected) {
        showSelection(selected);
        // filter must be assigned by the subclass before any selection is applied.
        filter.setFavoriteTypes(selected);
    }

    protected void commitPending() {
        // pending is null after a commit, so a second call does nothing until the dialog refills
        // it.
        if (pending != null) {
            applySelection(pending);
            pending = null;
        }
    }
}
