package com.torderel.android.ui.callbacks;

/**
 * Implemented by the detail screen's host activity: opens the subtask list of a task.
 */
public interface ValueListener {
	/**
	 * Callback to be invoked to show the subtasks of a task
	 * @param messageUid uid of the task
	 * @param subtaskCount number of subtasks, shown until the list reports its own
	 */
    void openSubtasks(String messageUid, int subtaskCount);
}
