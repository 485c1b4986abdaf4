package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.repositories

import android.content.Context
import androidx.annotation.RestrictTo
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.deserializeJsonSafely
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.PortalFeatures
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.clients.PortalFeaturesClient
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.CacheHelper
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.cacheIfSerializable
import java.io.File

/**
 * Holds the portal features in memory for the whole process; the value starts as a
 * default-constructed PortalFeatures and is only replaced by initialize or the test hooks.
 */
internal object PortalFeaturesRepository {
    private const val cachedPortalFeaturesFileName = "portalFeatures.json"

    /**
     * Fetched and test-seeded features share this one directory and file name, so the cache read
     * back by loadCachedFeatures is whatever was written last by either path.
     */
    private fun cacheFile(context: Context): File {
        return File(context.cacheDir, "portal")
    }

    private suspend fun loadCachedFeatures(context: Context): PortalFeatures? {
        return CacheHelper.getCachedFile(cacheFile(context), cachedPortalFeaturesFileName)
            ?.deserializeJsonSafely(PortalFeatures::class.java)
    }

    /**
     * Returns null when the fetch yields nothing, which makes initialize fall through to the
     * cached copy.
     */
    private suspend fun fetchAndCacheFeatures(context: Context): PortalFeatures? {
        return PortalFeaturesClient.fetch(context)
            ?.cacheIfSerializable(cacheFile(context), cachedPortalFeaturesFileName)
    }

    var portalFeatures = PortalFeatures()
        private set

    /**
     * Initializes the PortalFeaturesRepository, preferring freshly fetched features,
     * then cached ones, and otherwise keeping the current ones
     */
    suspend fun initialize(context: Context) {
        // Order matters: a fresh fetch wins and also refreshes the cache, the cache covers an
        // offline start, and keeping the current value means a failed call never resets already
        // loaded features.
        portalFeatures =
            fetchAndCacheFeatures(context)
                ?: loadCachedFeatures(context)
                ?: portalFeatures
    }

    /**
     * Completely replaces the PortalFeatures for testing
     * @param portalFeatures - the new [PortalFeatures] a test wishes to use
     */
    @RestrictTo(RestrictTo.Scope.TESTS)
    @JvmStatic
    fun initializeForTesting(portalFeatures: PortalFeatures) {
        this.portalFeatures = portalFeatures
    }

    /**
     * Stores the provided [portalFeaturesToCache] in the PortalFeaturesRepository's cache file for testing
     *
     * @param context - the [Context] whose cache directory holds the cache file
     * @param portalFeaturesToCache - the [PortalFeatures] to cache
     */
    @RestrictTo(RestrictTo.Scope.TESTS)
    suspend fun initializeCacheForTesting(context: Context, portalFeaturesToCache: PortalFeatures) {
        portalFeaturesToCache.cacheIfSerializable(cacheFile(context), cachedPortalFeaturesFileName)
    }
}
