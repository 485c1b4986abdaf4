/*
 * Shared counter whose incremented value becomes the default MobileSiteDefNavItem id.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import androidx.annotation.VisibleForTesting

@VisibleForTesting
var idMobileSiteCounter: Long = 0L
