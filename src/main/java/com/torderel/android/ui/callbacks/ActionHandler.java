package com.torderel.android.ui.callbacks;

/**
 * Action handler to handle module specific callback actions
 */

public interface ActionHandler {

	/**
	 * Callback to be invoked to load the first page again
	 */
	void loadPeopleFirstPage();

}
