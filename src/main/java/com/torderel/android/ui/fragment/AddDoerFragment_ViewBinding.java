/*
 * Looks up nineteen views of the add-doer screen in a source view by id and stores each one in a
 * field of AddDoerFragment. No click listeners are attached here. unbind nulls the same nineteen
 * fields after clearing its own target reference, and a second call throws.
 */
package com.torderel.android.ui.fragment;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.equiis.collaborator.R;
import com.torderel.android.ui.view.WBAutoCompleteTextView;

public class AddDoerFragment_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and cleared first in unbind. A null value marks the bindings as already
   * released.
   */
  private AddDoerFragment target;

  /**
   * Every lookup is required. If an id is missing or has an unexpected type, the constructor
   * throws at that line, and the fields assigned before it stay set.
   */
  public AddDoerFragment_ViewBinding(AddDoerFragment target, View source) {
    this.target = target;

    target.sv = Utils.findRequiredViewAsType(source, R.id.create_sv, "field 'sv'", ScrollView.class);
    target.txtDueDateHeader = Utils.findRequiredViewAsType(source, R.id.txtDueDateHeader, "field 'txtDueDateHeader'", TextView.class);
    // The view is cast to the app's own WBAutoCompleteTextView type. A layout that declares a
    // plain widget under this id fails the type check.
    target.doers = Utils.findRequiredViewAsType(source, R.id.create_mactv_doers, "field 'doers'", WBAutoCompleteTextView.class);
    target.btnSelectDoers = Utils.findRequiredViewAsType(source, R.id.b_select_doers, "field 'btnSelectDoers'", Button.class);
    target.btnSelf = Utils.findRequiredViewAsType(source, R.id.b_self, "field 'btnSelf'", Button.class);
    target.btnResetDoers = Utils.findRequiredViewAsType(source, R.id.b_reset_doers, "field 'btnResetDoers'", Button.class);
    target.btnSuggestDoer = Utils.findRequiredViewAsType(source, R.id.b_suggestdoer, "field 'btnSuggestDoer'", Button.class);
    target.llNlp = Utils.findRequiredViewAsType(source, R.id.llNlp, "field 'llNlp'", RelativeLayout.class);
    target.etNLP = Utils.findRequiredViewAsType(source, R.id.create_et_nlp, "field 'etNLP'", EditText.class);
    target.ivCalendar = Utils.findRequiredViewAsType(source, R.id.create_iv_calendaricon, "field 'ivCalendar'", ImageView.class);
    target.webView = Utils.findRequiredViewAsType(source, R.id.create_wv, "field 'webView'", WebView.class);
    target.llCalendarContainer = Utils.findRequiredViewAsType(source, R.id.create_ll_calendarcontainer, "field 'llCalendarContainer'", LinearLayout.class);
    // Taken as a plain View with no type check, because the field is declared as View.
    target.calendarBlockerView = Utils.findRequiredView(source, R.id.create_view_calendarblocker, "field 'calendarBlockerView'");
    target.create_cb_supplyduedate = Utils.findRequiredViewAsType(source, R.id.create_cb_supplyduedate, "field 'create_cb_supplyduedate'", CheckBox.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.create_progress_bar, "field 'mProgressBar'", ProgressBar.class);
    target.btnAddDoer = Utils.findRequiredViewAsType(source, R.id.b_add_doer, "field 'btnAddDoer'", Button.class);
    // Like calendarBlockerView, these two fields are plain Views, so any widget under these ids is
    // accepted.
    target.dvdDoers = Utils.findRequiredView(source, R.id.dvdDoers, "field 'dvdDoers'");
    target.dvdNlp = Utils.findRequiredView(source, R.id.dvdNlp, "field 'dvdNlp'");
    target.tvDoer = Utils.findRequiredViewAsType(source, R.id.tv_doer, "field 'tvDoer'", TextView.class);
  }

  @Override
  public void unbind() {
    AddDoerFragment target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields lets the destroyed view tree be collected while the fragment itself lives
    // on.
    target.sv = null;
    target.txtDueDateHeader = null;
    target.doers = null;
    target.btnSelectDoers = null;
    target.btnSelf = null;
    target.btnResetDoers = null;
    target.btnSuggestDoer = null;
    target.llNlp = null;
    target.etNLP = null;
    target.ivCalendar = null;
    target.webView = null;
    target.llCalendarContainer = null;
    target.calendarBlockerView = null;
    target.create_cb_supplyduedate = null;
    target.mProgressBar = null;
    target.btnAddDoer = null;
    target.dvdDoers = null;
    target.dvdNlp = null;
    target.tvDoer = null;
  }
}
