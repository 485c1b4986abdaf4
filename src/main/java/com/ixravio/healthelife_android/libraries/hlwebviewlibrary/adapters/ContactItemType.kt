package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

/**
 * This enum defines the different item types present in the contact list
 */
enum class ContactItemType {
    /**
     * The adapter uses these ordinals as RecyclerView view types, so reordering changes the type
     * numbers but not behaviour.
     */
    CONTACT,
    EMPTY_LIST,
    FIRST_LOAD
}
