/*
 * Binds the update dialog's four views from a source view into the fragment's fields and routes
 * the two buttons' clicks to the fragment's Update and OK methods. unbind reverses this by nulling
 * the fields and detaching both listeners. It clears the target first, so a second call throws.
 */
package com.torderel.android.ui.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.equiis.collaborator.R;

public class Forceful_Update_DialogFragment_ViewBinding implements Unbinder {
  private Forceful_Update_DialogFragment target;

  /**
   * Button views kept so unbind can remove their click listeners.
   */
  private View btnUpdateView;

  private View btnLaterView;

  public Forceful_Update_DialogFragment_ViewBinding(final Forceful_Update_DialogFragment target,
      View source) {
    this.target = target;

    View view;
    // A missing id or a view of the wrong type throws, and the quoted text names the field in the
    // error message.
    target.tvWelcomeName = Utils.findRequiredViewAsType(source, R.id.tv_welcome_name, "field 'tvWelcomeName'", TextView.class);
    target.tvWelcomeDesc = Utils.findRequiredViewAsType(source, R.id.tv_welcome_Desc, "field 'tvWelcomeDesc'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_update, "field 'btnUpdate' and method 'Update'");
    target.btnUpdate = Utils.castView(view, R.id.btn_update, "field 'btnUpdate'", Button.class);
    btnUpdateView = view;
    // The debouncing listener drops repeated clicks that arrive in quick succession, so one tap
    // calls Update once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.Update();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_later, "field 'btnLater' and method 'OK'");
    target.btnLater = Utils.castView(view, R.id.btn_later, "field 'btnLater'", TextView.class);
    btnLaterView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OK();
      }
    });
  }

  @Override
  public void unbind() {
    Forceful_Update_DialogFragment target = this.target;
    // A null target means unbind already ran, and calling it again is rejected.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvWelcomeName = null;
    target.tvWelcomeDesc = null;
    target.btnUpdate = null;
    target.btnLater = null;

    // Detaching the listeners stops the views from keeping a reference, through the anonymous
    // listeners, to the fragment.
    btnUpdateView.setOnClickListener(null);
    btnUpdateView = null;
    btnLaterView.setOnClickListener(null);
    btnLaterView = null;
  }
}
