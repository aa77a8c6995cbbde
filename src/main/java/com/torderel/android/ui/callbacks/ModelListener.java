package com.torderel.android.ui.callbacks;

import com.torderel.android.model.FileItem;

/**
 * Single callback for a chosen FileItem; DetailListener inherits it.
 */
public interface ModelListener {

	/**
	 * Callback to be invoked when a file is selected
	 */
	void onFileSelected(FileItem file);

}
