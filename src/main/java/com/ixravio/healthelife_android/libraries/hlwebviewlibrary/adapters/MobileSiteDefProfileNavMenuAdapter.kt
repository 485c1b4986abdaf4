/*
 * Profile menu adapter that adds fixed rows after the site items: change site, app settings,
 * support id and delete account. getItemCount and getItemViewType together decide which fixed rows
 * exist, leaving out change site in single-site apps and delete account when deletion is disabled.
 * The two view-holder methods switch on the resulting type. Change site and app settings send
 * local broadcasts, the support id row expands to show and copy the stored id, and delete account
 * passes a synthetic item to the fragment listener.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.NavItemsFragment
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MobileSiteDefNavItem

/**
 * Profile-specific navigation menu adapter.
 */
@SuppressLint("NewApi")
class MobileSiteDefProfileNavMenuAdapter(
    private val itemList: ArrayList<MobileSiteDefNavItem>,
    private val isSingleSiteApp: Boolean,
    private val isDisableDeletion: Boolean,
    private val mobileSiteDefMenuItemSelectedListener: NavItemsFragment.OnMobileSiteDefMenuItemSelectedListener
  ) : MobileSiteDefNavMenuAdapter(itemList) {

  override fun getItemCount(): Int {
    // Starts from the list size plus one row for each item type except NAV, four in all, then
    // subtracts the hidden rows. For example, three items in a single-site app with deletion
    // enabled give 3 + 4 - 1 = 6 rows.
    val itemCount = super.getItemCount() + MobileSiteDefItemType.values().size - 1
    return if (isDisableDeletion) {
      if (isSingleSiteApp) {
        itemCount - 2
      } else {
        itemCount - 1
      }
    } else {
      if (isSingleSiteApp) {
        itemCount - 1
      } else {
        itemCount
      }
    }
  }

  override fun getItemId(position: Int): Long {
    // Fixed rows get ids counting down from Long.MAX_VALUE by position, so each one keeps a
    // distinct stable id.
    return if (position >= itemList.size) {
      Long.MAX_VALUE - position
    } else {
      super.getItemId(position)
    }
  }

  override fun getItemViewType(position: Int): Int {
    return if (itemList.isEmpty() && !isSingleSiteApp) {
      // With no site items in a multi-site app, position 0 maps to CHANGE_SITE.
      position + 1
    } else {
      // Single-site apps skip CHANGE_SITE. With two items, position 2 gives 2 - 2 + 2 = 2, which
      // is APP_SETTINGS.
      if (position >= itemList.size && isSingleSiteApp) {
        position - itemList.size + 2
      } else if (position < itemList.size) {
        MobileSiteDefItemType.ITEM_TYPE_NAV.ordinal
      } else {
        // Multi-site fixed rows follow the enum order. With two items, position 2 gives 1
        // (CHANGE_SITE) and position 5 gives 4 (DELETE_ACCOUNT). A smaller getItemCount simply
        // cuts off the last type.
        position - itemList.size + 1
      }
    }
  }

  override fun onBindViewHolder(holder: MobileSiteDefNavMenuViewHolder, position: Int) {
    val ctx: Context = holder.textView.context
    val itemType = getItemViewType(position)
    if (itemType == MobileSiteDefItemType.ITEM_TYPE_CHANGE_SITE.ordinal) {
      holder.textView.text = (ctx.getString(R.string.CHANGE_SITE))
      holder.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.menu_right, 0)
      holder.textView.setOnClickListener { v -> startChangeSite(ctx, v) }
    } else if (itemType == MobileSiteDefItemType.ITEM_TYPE_APP_SETTINGS.ordinal) {
      holder.textView.text = (ctx.getString(R.string.APP_SETTINGS))
      holder.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.menu_right, 0)
      holder.textView.setOnClickListener { v -> startAppSettings(ctx, v) }
    } else if (itemType == MobileSiteDefItemType.ITEM_TYPE_SUPPORT_ID.ordinal) {
      // The cast holds because onCreateViewHolder builds this holder type for the SUPPORT_ID view
      // type.
      val itemHolder = holder as MobileSiteDefSupportIdNavViewHolder
      val supportId = HLSharePreference.getSupportId(ctx)
      itemHolder.supportTextView.text = (supportId)
      itemHolder.textView.text = (ctx.getString(R.string.SUPPORT_ID))
      itemHolder.button.text = (ctx.getString(R.string.COPY_TO_CLIPBOARD))
      // A tap anywhere on the row toggles the details, and the button copies the id that was read
      // at bind time.
      itemHolder.viewItem.setOnClickListener { view -> toggleSupportIdDetails(itemHolder, view) }
      itemHolder.button.setOnClickListener { v -> copySupportId(ctx, supportId, v) }
    } else if (itemType == MobileSiteDefItemType.ITEM_TYPE_DELETE_ACCOUNT.ordinal) {
      holder.textView.text = ctx.getString(R.string.DELETE_ACCOUNT)
      holder.textView.setOnClickListener { view -> onDeleteAccountClicked(this, view) }
    } else {
      super.onBindViewHolder(holder, position)
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MobileSiteDefNavMenuViewHolder {
    val inflater = LayoutInflater.from(parent.context)
    // Only the support id row uses the expandable layout, and the other fixed rows reuse the base
    // single-text row.
    return if (viewType == MobileSiteDefItemType.ITEM_TYPE_SUPPORT_ID.ordinal) {
      val view = inflater.inflate(R.layout.row_menu_nav_expandable, parent, false)
      MobileSiteDefSupportIdNavViewHolder(view)
    } else {
      super.onCreateViewHolder(parent, viewType)
    }
  }

  companion object {
    /**
     * Sends a local broadcast with only this action set, so it reaches only receivers registered
     * with LocalBroadcastManager in this process.
     */
    private fun startChangeSite(context: Context, view: View) {
      val changeSiteIntent = Intent()
      changeSiteIntent.action = "startChangeSiteActivity"
      LocalBroadcastManager.getInstance(context).sendBroadcast(changeSiteIntent)
    }

    /**
     * Works like startChangeSite but uses its own action string.
     */
    private fun startAppSettings(context: Context, view: View) {
      val settingIntent = Intent()
      settingIntent.action = "startSettingLibrary"
      LocalBroadcastManager.getInstance(context).sendBroadcast(settingIntent)
    }

    private fun toggleSupportIdDetails(holder: MobileSiteDefSupportIdNavViewHolder, view: View) {
      // The id text and the copy button are always shown or hidden together, based on the text's
      // current visibility.
      if (holder.supportTextView.visibility == View.GONE) {
        holder.supportTextView.visibility = View.VISIBLE
        holder.button.visibility = View.VISIBLE
      } else {
        holder.supportTextView.visibility = View.GONE
        holder.button.visibility = View.GONE
      }
    }

    private fun copySupportId(context: Context, supportId: String?, view: View) {
      val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
      // The clip is labelled with the localized support id title, and a short toast confirms the
      // copy.
      val clip = ClipData.newPlainText(context.getString(R.string.SUPPORT_ID), supportId)
      clipboard.setPrimaryClip(clip)
      Toast.makeText(context, context.getString(R.string.COPIED_TO_CLIPBOARD), Toast.LENGTH_SHORT).show()
    }

    private fun onDeleteAccountClicked(adapter: MobileSiteDefProfileNavMenuAdapter, view: View) {
      // A synthetic item built around the /account-deletion path, with empty strings, an empty
      // list and id 0, goes to the listener as a uri selection.
      adapter.mobileSiteDefMenuItemSelectedListener.onMobileSiteDefMenuUriSelected(
        MobileSiteDefNavItem("/account-deletion", "", "", "","", "", emptyList(), 0L)
      )
    }
  }
}
