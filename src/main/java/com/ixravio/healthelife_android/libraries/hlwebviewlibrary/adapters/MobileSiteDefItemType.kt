package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

/**
 * Item types for navigation menu.
 */

enum class MobileSiteDefItemType {
  /**
   * Each ordinal doubles as a RecyclerView view type, so this order must match the row order of
   * the profile menu.
   */
  ITEM_TYPE_NAV,
  ITEM_TYPE_CHANGE_SITE,
  ITEM_TYPE_APP_SETTINGS,
  ITEM_TYPE_SUPPORT_ID,
  ITEM_TYPE_DELETE_ACCOUNT
}
