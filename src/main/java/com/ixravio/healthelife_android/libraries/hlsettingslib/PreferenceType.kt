/*
 * Enumerates three preference kinds: plain entries, switch entries and category entries.
 */
package com.ixravio.healthelife_android.libraries.hlsettingslib

enum class PreferenceType {
    PREFERENCE,
    SWITCH_PREFERENCE,
    CATEGORY_PREFERENCE
}
