/*
 * Wraps an optional published response, so callers must check for null.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

data class PHAModel(val publishedPhaResponse: PHAResponseModel?)
