/*
 * Picks a navigation menu adapter from a menu type string, for both the EAF items and the
 * MobileSiteDef items. The profile variant is used when the string equals PROFILE_NAV's name, and
 * the plain adapter is used otherwise.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.NavItemsFragment
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.EAFNavItems
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MobileSiteDefNavItem

/**
 * Contains methods that return different kinds of navigation menu adapters.
 */
class NavMenuAdapterFactory {
  companion object {
    @JvmStatic
    fun getNavMenuAdapter(menuType: String, itemList: ArrayList<EAFNavItems>): EAFNavMenuAdapter {
      return if (menuType.contentEquals(NavMenuAdapterTypes.PROFILE_NAV.name)) {
        ProfileNavMenuAdapter(itemList)
      } else {
        EAFNavMenuAdapter(itemList)
      }
    }

    @JvmStatic
    fun getMobileSiteDefNavMenuAdapter(
      menuType: String,
      itemList: ArrayList<MobileSiteDefNavItem>,
      isSingleSiteApp: Boolean,
      isDisableDeletion: Boolean,
      mobileSiteDefMenuItemSelectedListener: NavItemsFragment.OnMobileSiteDefMenuItemSelectedListener,
    ): MobileSiteDefNavMenuAdapter {
      // Any other string gives the plain adapter, and the single-site, deletion and listener
      // arguments then go unused.
      return if (menuType.contentEquals(NavMenuAdapterTypes.PROFILE_NAV.name)) {
        MobileSiteDefProfileNavMenuAdapter(itemList, isSingleSiteApp, isDisableDeletion, mobileSiteDefMenuItemSelectedListener)
      } else {
        MobileSiteDefNavMenuAdapter(itemList)
      }
    }
  }
}
