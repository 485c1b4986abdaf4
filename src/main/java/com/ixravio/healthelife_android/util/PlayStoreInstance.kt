package com.ixravio.healthelife_android.util

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens another app's store page.
 */
object PlayStoreInstance {

    fun buildPlayStoreURL(bundleId: String): String {
        return "https://play.google.com/store/apps/details?id=$bundleId"
    }

    /**
     * Starts the store page itself; callers only pass the URL.
     */
    fun buildPlayStoreIntent(context: Context, url: String) {
        // Throws ActivityNotFoundException when no app on the device handles the URL.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
