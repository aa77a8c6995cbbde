/*
 * Binds the four views of a date-conflict row holder and releases them again. The constructor
 * looks up each view by its id inside the row view, checks its type, and stores it in the holder's
 * field. unbind nulls those same fields, and it may succeed only once per binding.
 */
package com.torderel.android.adapter;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.equiis.collaborator.R;

public class DateConflictListAdapter$ConflictUserHolder_ViewBinding implements Unbinder {
  private DateConflictListAdapter.ConflictUserHolder target;

  public DateConflictListAdapter$ConflictUserHolder_ViewBinding(
      DateConflictListAdapter.ConflictUserHolder target, View source) {
    this.target = target;

    target.imgConflictUser = Utils.findRequiredViewAsType(source, R.id.imgconflictuser, "field 'imgConflictUser'", ImageView.class);
    target.tvConflict = Utils.findRequiredViewAsType(source, R.id.tvConflict, "field 'tvConflict'", TextView.class);
    target.edtNewDate = Utils.findRequiredViewAsType(source, R.id.edtNewDate, "field 'edtNewDate'", EditText.class);
    target.edtNewTime = Utils.findRequiredViewAsType(source, R.id.edtNewTime, "field 'edtNewTime'", EditText.class);
  }

  @Override
  public void unbind() {
    DateConflictListAdapter.ConflictUserHolder target = this.target;
    // After the first unbind the stored target is null, so a second call throws rather than
    // silently clearing a holder that is already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgConflictUser = null;
    target.tvConflict = null;
    target.edtNewDate = null;
    target.edtNewTime = null;
  }
}
