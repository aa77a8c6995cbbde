/*
 * Creates uniquely named JPEG files under an "imgs" folder of the cache directory that
 * CacheDirectories picks, naming them from the server clock.
 */
package com.torderel.android.util;

import android.annotation.SuppressLint;
import android.content.Context;

import com.torderel.android.ServerTime;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class PhotoFileManager {
	private final static String TAG = PhotoFileManager.class.getSimpleName();
	private final File imageDir;

	public PhotoFileManager(Context context) {
		this.imageDir = getImageDir(context);
		// mkdir creates only the last level; the cache directory itself comes from
		// getCacheDirectory.
		if (!imageDir.exists()) {
			imageDir.mkdir();
		}
	}

	public static File getImageDir(Context context) {
		return new File(CacheDirectories.getCacheDirectory(context), "imgs");
	}

	@SuppressLint("SimpleDateFormat")
	public File createImageFile() throws IOException {
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String timeStamp = dateFormat.format(ServerTime.getServerDate());
		String imageFileName = "_" + timeStamp + "_";
		// createTempFile adds random characters between the "_yyyyMMdd_HHmmss_" prefix and ".jpg",
		// so two photos taken in the same second still get different files.
		return File.createTempFile(imageFileName, ".jpg", imageDir);
	}
}
