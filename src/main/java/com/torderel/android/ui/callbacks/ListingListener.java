package com.torderel.android.ui.callbacks;

import com.torderel.android.listings.MessageItem;

/**
 * Receives the MessageItem of the tapped row in a message list.
 */
public interface ListingListener {

	/**
	 * Callback to be invoked when a list item is clicked
	 * @param item message item
	 */
	void onItemClick(MessageItem item);
}
