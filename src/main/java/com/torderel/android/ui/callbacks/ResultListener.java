package com.torderel.android.ui.callbacks;

import com.torderel.android.model.ContactMember;

/**
 * Text and contact results carry a key, so one listener can tell which field produced the value.
 */
public interface ResultListener {
	/**
	 * Callback to be invoked when dismissed
	 */
    void onDismissed();
    /**
     * Callback to be invoked with a text value for the given key
     * @param key identifier key
     */
    void onTextResult(String key, String value);

    /**
     * Callback to be invoked when contact member is selected or changed
     * @param key identifier key
     * @param member contact member instance
     */
	void onContactResult(String key, ContactMember member);
}
