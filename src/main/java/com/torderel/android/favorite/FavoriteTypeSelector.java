package com.torderel.android.favorite;

import android.content.Context;
import android.view.View;

import java.util.Set;

/**
 * The favourite-type picker under the name its callers use: FavoriteFilterView, with createView
 * for its filter panel that reports the confirmed selection.
 */
public class FavoriteTypeSelector extends FavoriteFilterView {

  public interface OnSelectionConfirmedListener {
    void onSelectionConfirmed(Set<FavoriteType> selected);
  }

  public FavoriteTypeSelector(Context context) {
    super(context);
  }

  /**
   * The checked types start as selected and are edited in place; Apply (or Clear) hands them to
   * the listener.
   */
  public View createView(final OnSelectionConfirmedListener listener, Set<FavoriteType> selected) {
    return createFilterView(new OnFilterApplyListener() {
      @Override
      public void onFilterApply(Set<FavoriteType> favTypes) {
        listener.onSelectionConfirmed(favTypes);
      }
    }, selected);
  }
}
