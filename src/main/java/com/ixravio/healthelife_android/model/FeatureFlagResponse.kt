/*
 * Wraps a list of feature flag entries in a response.
 */
package com.ixravio.healthelife_android.model

data class FeatureFlagResponse(
    val items: List<FeatureFlagItems>
)
