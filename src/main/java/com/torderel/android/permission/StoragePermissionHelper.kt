/*
 * Asks for read access to external storage on behalf of a fragment and runs a stored action once
 * access is held. requestPermission stores the action and request code, then runs the action at
 * once if access is already granted. Otherwise it issues the system request, first showing a
 * Snackbar rationale when the platform asks for one. The fragment must forward its permission
 * results to handlePermissionResult, which runs the stored action only when the codes match and
 * the grant succeeded.
 */
package com.torderel.android.permission

import android.Manifest
import android.content.pm.PackageManager
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.util.Log
import com.equiis.collaborator.R

/**
 * Helper for requesting permissions to external storage
 */
class StoragePermissionHelper(private val fragment: Fragment) {
    private var requestCode = 0
    /**
     * Read on each use; requireContext throws if the fragment is not attached.
     */
    private val context get() = fragment.requireContext()
    /**
     * Placeholder until requestPermission stores a real action.
     */
    private var pendingAction: Runnable = EmptyRunnable

    fun requestPermission(run : Runnable, code : Int) {
        requestCode = code
        pendingAction = run

        val permissionCheck = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            pendingAction.run()
        } else {
            requestWithRationale()
        }
    }

    private fun requestWithRationale() {
        // With a rationale shown, the request waits until the user taps the Snackbar action.
        if (fragment.shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Snackbar
                    .make(fragment.view!!, R.string.permission_read_external_dir, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, { view ->
                        fragment.requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), requestCode)
                    })
                    .show()
        } else {
            fragment.requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), requestCode)
        }
    }

    fun handlePermissionResult(code: Int, permissions: Array<String>, grantResults: IntArray) : Boolean {
        if (requestCode == code) {
            // Only one permission is requested, so exactly one granted result counts as success.
            if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Snackbar.make(fragment.view!!, R.string.permission_read_external_storage, Snackbar.LENGTH_SHORT).show()
                pendingAction.run()
            } else {
                Snackbar.make(fragment.view!!, R.string.permissions_not_granted, Snackbar.LENGTH_SHORT).show()
            }
            // True tells the caller the result belonged to this helper, whether or not it was
            // granted.
            return true
        }

        return false
    }

    private object EmptyRunnable: Runnable {
        override fun run() {
            Log.e(LogTag.TAG, "runnable is empty")
        }
    }
}
