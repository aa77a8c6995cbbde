/*
 * Binds the list and Next button of SelectWhereYouWorkFragment from a root view and sends button
 * clicks to the fragment's Next(). The button view is also kept in a field of its own so that
 * unbind can remove its click listener after nulling the fragment's fields.
 */
package com.torderel.android.ui.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.equiis.collaborator.R;

public class SelectWhereYouWorkFragment_ViewBinding implements Unbinder {
  private SelectWhereYouWorkFragment target;

  /**
   * Holds the button view from construction until unbind, which detaches its listener and clears
   * it.
   */
  private View view2131296371;

  public SelectWhereYouWorkFragment_ViewBinding(final SelectWhereYouWorkFragment target,
      View source) {
    this.target = target;

    View view;
    target.lvWhereyouwork = Utils.findRequiredViewAsType(source, R.id.lv_whereyouwork, "field 'lvWhereyouwork'", ListView.class);
    // One lookup serves both the btnNext field and the Next() click handler, which is why the
    // description names both.
    view = Utils.findRequiredView(source, R.id.btn_next, "field 'btnNext' and method 'Next'");
    target.btnNext = Utils.castView(view, R.id.btn_next, "field 'btnNext'", Button.class);
    view2131296371 = view;
    // A debouncing listener collapses rapid repeated taps, so one burst of clicks does not run
    // Next() several times.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.Next();
      }
    });
  }

  @Override
  public void unbind() {
    SelectWhereYouWorkFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lvWhereyouwork = null;
    target.btnNext = null;

    // Removing the listener drops its reference to the fragment.
    view2131296371.setOnClickListener(null);
    view2131296371 = null;
  }
}
