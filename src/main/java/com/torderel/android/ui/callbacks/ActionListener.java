package com.torderel.android.ui.callbacks;

/**
 * Implemented by the detail screen's host activity: the reply/attachment view opens and closes.
 */
public interface ActionListener {
	/**
	 * Callback to be invoked when the reply/attachment view is shown
	 */
	void onSelectionViewOpened();

	/**
	 * Callback to be invoked when the reply/attachment view is closed
	 */
    void onSelectionViewClosed();
}
