package com.torderel.android.ui.callbacks;

import com.torderel.android.detail.MessageDetail;

/**
 * Extends ModelListener, so implementers also handle onFileSelected (an attachment tapped)
 * alongside the paging and forwarding callbacks of the detail list.
 */
public interface DetailListener extends ModelListener {

	/**
	 * Callback to be invoked when a message is to be forwarded
     */
	void onShareItem(MessageDetail item);

	/**
	 * Callback to be invoked when earlier comments are requested
	 */
	void loadPrevious();

	/**
	 * Callback to be invoked when later comments are requested
	 */
	void loadNext();
}
