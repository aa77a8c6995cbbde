package com.torderel.android.ui.callbacks;

/**
 * The view argument is a string key, not an Android View.
 */
public interface ValueListener {
	/**
	 * Callback to be invoked when a value changes
	 * @param view identifier key
	 * @param changeValue new value
	 */
    void onValueChanged(String view, int changeValue);
}
