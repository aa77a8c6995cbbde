package com.torderel.android.ui.callbacks;

/**
 * Groups refresh requests for online status and captcha in one callback.
 */
public interface ActionListener {
	/**
	 * Callback to be invoked when online status should be refreshed
	 */
	void refreshOnlineStatus();

	/**
	 * Callback to be invoked when captcha refresh is required
	 */
    void refreshCaptcha();
}
