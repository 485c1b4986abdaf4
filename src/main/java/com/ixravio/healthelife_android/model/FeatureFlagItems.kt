/*
 * One feature flag entry whose fields may all be null.
 */
package com.ixravio.healthelife_android.model

data class FeatureFlagItems(
    val feature: String?, val tenantID: String?, val value: Boolean?
)
