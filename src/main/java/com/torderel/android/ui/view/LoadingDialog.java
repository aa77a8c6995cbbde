/*
 * Shows a modal, indeterminate progress dialog that back and outside touches cannot close, so the
 * caller has to dismiss it; showMessage shows "working" when the message is null or empty.
 */
package com.torderel.android.ui.view;

import android.app.ProgressDialog;
import android.content.Context;

public class LoadingDialog extends ProgressDialog {
	private String defaultMessage = "working";

	public LoadingDialog(Context context) {
		super(context);

		setIndeterminate(true);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}

	public void showMessage(String message) {
		if (message == null || message.isEmpty()) {
			message = defaultMessage;
		}

		this.setMessage(message);
		show();
	}
}
