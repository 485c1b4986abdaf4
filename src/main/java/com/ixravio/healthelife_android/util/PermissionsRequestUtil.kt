package com.ixravio.healthelife_android.util

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * One runtime permission request. The host activity calls [request], then passes its
 * onRequestPermissionsResult to [onResult], which ends in [onGranted] or [onNotGranted].
 */
abstract class PermissionsRequestUtil(
    private val permissions: Array<String>,
    private val requestCode: Int
) {

    protected abstract fun onGranted()

    protected open fun onNotGranted() {}

    /**
     * Asks only for the permissions still missing; when none is, [onGranted] runs at once.
     * Returns whether a dialog was asked for, i.e. whether [onResult] is to follow.
     */
    fun request(activity: Activity): Boolean {
        // Permissions already granted are left out, so the dialog and its result cover only the
        // missing ones.
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            onGranted()
            return false
        }
        ActivityCompat.requestPermissions(activity, missing.toTypedArray(), requestCode)
        return true
    }

    fun onResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // A result with another request code belongs to another request and is ignored.
        if (requestCode != this.requestCode) return
        // An empty result, as given when the request is cancelled, counts as not granted.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            onGranted()
        } else {
            onNotGranted()
        }
    }
}
