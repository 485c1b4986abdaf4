package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

/**
 * Item types for navigation menu.
 */

enum class ItemType {
  /**
   * Navigation menu item types.
   */
  ITEM_TYPE_NAV,
  ITEM_TYPE_CHANGE_SITE,
  ITEM_TYPE_APP_SETTINGS,
  ITEM_TYPE_SUPPORT_ID
}
