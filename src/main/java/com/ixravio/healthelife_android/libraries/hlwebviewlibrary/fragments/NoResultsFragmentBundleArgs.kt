/*
 * Enum of bundle argument keys for the no-results fragment: message and drawable.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

enum class NoResultsFragmentBundleArgs {
    MESSAGE,
    DRAWABLE
}
