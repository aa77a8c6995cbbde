package com.torderel.android.ui.callbacks;

import com.torderel.android.detail.MessageDetail;

/**
 * Extends ModelListener, so implementers also handle onFileSelected alongside the detail and doer
 * callbacks.
 */
public interface DetailListener extends ModelListener {

	/**
	 * Callback to be invoked when message details are loaded
     */
	void onDetailLoaded(MessageDetail messageDetail);

	/**
	 * Callback to be invoked when team members are selected as doers
	 */
	void addTeamMembersAsDoers();

	/**
	 * Callback to be invoked when readers are selected as doers
	 */
	void addReadersToDoers();
}
