package com.torderel.android.ui.callbacks;

import com.torderel.android.model.ContactMember;

/**
 * Implemented by the detail screen's host activity: opens the read-by and reaction lists of a
 * message, and learns when a sub view replaces the thread.
 */
public interface ResultListener {
	/**
	 * Callback to be invoked when a sub view (e.g. the user selection for forwarding) is shown
	 */
    void onSubViewOpened();
    /**
     * Callback to be invoked to show who reacted to a message with the given reaction type
     * @param messageUid uid of the message
     */
    void openReviewList(String messageUid, String reviewType);

    /**
     * Callback to be invoked to show who read a message
     * @param messageUid uid of the message
     * @param author poster of the message
     */
	void openReadByList(String messageUid, ContactMember author);
}
