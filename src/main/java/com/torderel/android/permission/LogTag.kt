/*
 * Holds the log tag, taken from the permission helper's class name.
 */
package com.torderel.android.permission

object LogTag {
    val TAG = StoragePermissionHelper::class.java.simpleName
}
