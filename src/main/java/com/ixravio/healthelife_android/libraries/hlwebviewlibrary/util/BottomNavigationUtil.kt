package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.view.menu.MenuItemImpl
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlcommonslib.util.HLThemingUtil
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.animators.FadeVisibilityAnimator
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * Class containing utilities for the BottomNavigationView
 */
@SuppressLint("RestrictedApi")
class BottomNavigationUtil {

    companion object {

        /**
         * Show the active button's icon and hide the inactive buttons' icons, as well as
         * update the badge margin
         *
         * @param view
         * @param buttonId
         */
        @JvmStatic
        fun activateButton(view: BottomNavigationView, buttonId: Int) {
            // Assumes the menu view is the first child of the BottomNavigationView; any other
            // layout makes this cast throw.
            val bottomNavigationMenuView: BottomNavigationMenuView = view.getChildAt(0) as BottomNavigationMenuView

            for (i in 0 until bottomNavigationMenuView.childCount) {
                val itemView: BottomNavigationItemView = bottomNavigationMenuView.getChildAt(i) as BottomNavigationItemView

                val itemData: MenuItemImpl = itemView.itemData
                var iconView: ViewGroup? = null
                // The icon container is taken to be the first ViewGroup child of the item view.
                for (j in 0 until itemView.childCount) {
                    if (itemView.getChildAt(j) is ViewGroup) {
                        iconView = itemView.getChildAt(j) as ViewGroup
                        break
                    }
                }

                val context: Context = itemView.context
                val badgeContainer = itemView.findViewById<FrameLayout>(R.id.badge_frame_layout)
                // Only the item whose id matches buttonId shows its icon; every other item fades
                // it out and uses the unselected badge margin.
                if (itemData.itemId == buttonId) {

                    // Items without a badge skip the margin change; the margin is changed directly
                    // on the existing layout params.
                    if (badgeContainer != null) {
                        val layoutParams = badgeContainer.layoutParams as FrameLayout.LayoutParams
                        layoutParams.topMargin = context.resources.getDimensionPixelSize(R.dimen.badge_top_margin_selected)
                    }
                    // Throws if an item view has no ViewGroup child.
                    FadeVisibilityAnimator(iconView!!).show(1)
                } else {
                    if (badgeContainer != null) {
                        val layoutParams = badgeContainer.layoutParams as FrameLayout.LayoutParams
                        layoutParams.topMargin = context.resources.getDimensionPixelSize(R.dimen.badge_top_margin_unselected)
                    }

                    FadeVisibilityAnimator(iconView!!).hide(0)
                }
            }
        }

        /**
         * Retrieve the icon ImageView from the given BottomNavigationMenuItem.
         *
         * @param view
         * @param menuItem
         * @return icon image view
         */
        @JvmStatic
        fun getIconViewFromMenuItem(view: BottomNavigationView, menuItem: MenuItem): ImageView? {
            val bottomNavigationMenuView: BottomNavigationMenuView = view.getChildAt(0) as BottomNavigationMenuView
            var iconImageView: ImageView? = null

            for (i in 0 until bottomNavigationMenuView.childCount) {
                val itemView: BottomNavigationItemView = bottomNavigationMenuView.getChildAt(i) as BottomNavigationItemView
                val itemData: MenuItemImpl = itemView.itemData
                if (itemData.itemId == menuItem.itemId) {
                    // Returns null when no item matches the menu item's id.
                    iconImageView = bottomNavigationMenuView.getChildAt(i).findViewById(R.id.icon)
                    break
                }
            }
            return iconImageView
        }

        /**
         * Sets the themed color for menu item icon color and menu item text color.
         *
         * @param navigation is the BottomNavigationView that the theme will be applied to.
         * @param context    is the Context to resolve the theme and colors.
         */
        @JvmStatic
        fun setNavMenuItemThemeColors(navigation: BottomNavigationView, context: Context) {
            val inactiveColor = context.getColor(R.color.btmNavInactiveColor)
            // Active and inactive both resolve to btmNavInactiveColor here, so checked-state icons
            // differ only by the accent color below.
            val activeColor = context.getColor(R.color.btmNavInactiveColor)
            val activeIconColor = HLThemingUtil.getBrandedAccentColor(context)

            // This method relies on the the default values of the color state list instead of being explicit.
            val navigationViewTextColorStateList = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf(android.R.attr.state_enabled)),
                        intArrayOf(activeIconColor, inactiveColor))
            val navigationViewIconColorStateList = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf(android.R.attr.state_enabled)),
                        intArrayOf(activeIconColor, activeColor))

            with(navigation) {
                itemTextColor = navigationViewTextColorStateList
                itemIconTintList = navigationViewIconColorStateList
            }
        }
    }
}
