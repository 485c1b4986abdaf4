/*
 * Extends the nav drawer list with extra rows after the regular items: change site, app settings,
 * and a support ID row that expands to show the ID and a copy button. Positions past the end of
 * the item list get view types counted up from 1. Each special type is bound here, and any other
 * type goes to the parent adapter. onCreateViewHolder builds the expandable layout only for the
 * support ID type, which the bind step relies on when it casts the holder. The change site and
 * settings rows only send local broadcasts, so a receiver registered for those actions must act on
 * them.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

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
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.EAFNavItems

/**
 * A subclass of EAFNavMenuAdapter for the profile nav bar drawer
 */
class ProfileNavMenuAdapter(itemList: ArrayList<EAFNavItems>) : EAFNavMenuAdapter(itemList) {
    private val items: ArrayList<EAFNavItems> = itemList

    /**
     * Adds one row for each ItemType entry but one, since regular items share a single type. For
     * example, 3 items and 4 ItemType entries give 3 + 4 - 1 = 6 rows.
     */
    override fun getItemCount(): Int {
        return super.getItemCount() + ItemType.values().size - 1
    }

    /**
     * Special rows get Long.MAX_VALUE minus their position, so position 5 gets Long.MAX_VALUE - 5,
     * which keeps those rows apart from one another. Other rows keep the parent's ID.
     */
    override fun getItemId(position: Int): Long {
        val itemId = position.toLong()

        // Spoof a different ID for the special rows which live at the end of the list
        return if (position >= items.size) {
            Long.MAX_VALUE - itemId
        } else {
            super.getItemId(position)
        }
    }

    /**
     * The first row after the items gets type 1, the next gets 2, and so on, and these must line
     * up with the ItemType ordinals. With 3 items, position 4 gives 4 - 3 + 1 = 2. With no items,
     * position + 1 is the same formula with a size of 0.
     */
    override fun getItemViewType(position: Int): Int {

        if (items.isNotEmpty()) {
            if (position < items.size) {
                // The standard item view type that is delegated to our parent
                return ItemType.ITEM_TYPE_NAV.ordinal
            }

            // This must match our offset so that we use the correct value from ItemType
            return position - items.size + 1
        }

        return position + 1
    }

    override fun onBindViewHolder(holder: EAFNavMenuViewHolder, position: Int) {
        val context = holder.textView.context

        // Row content is picked by view type rather than by position, so the special rows must
        // stay in ItemType order.
        when (getItemViewType(position)) {
            ItemType.ITEM_TYPE_CHANGE_SITE.ordinal -> {
                holder.textView.text = context.getString(R.string.CHANGE_SITE)
                holder.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.menu_right, 0)
                holder.textView.setOnClickListener {
                    openChangeSite(context, it)
                }
            }

            ItemType.ITEM_TYPE_APP_SETTINGS.ordinal -> {
                holder.textView.text = context.getString(R.string.APP_SETTINGS)
                holder.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.menu_right, 0)
                holder.textView.setOnClickListener {
                    openAppSettings(context, it)
                }
            }

            ItemType.ITEM_TYPE_SUPPORT_ID.ordinal -> {
                // The cast holds because onCreateViewHolder builds a SupportIdNavViewHolder for
                // this type.
                val expandingHolderNav = holder as SupportIdNavViewHolder

                // The support ID is read when the row binds. That value is what the copy button
                // puts on the clipboard, even if the stored ID changes later.
                val supportID = HLSharePreference.getSupportId(context)
                expandingHolderNav.supportTextView.text = supportID
                expandingHolderNav.textView.text = context.getString(R.string.SUPPORT_ID)
                expandingHolderNav.button.text = context.getString(R.string.COPY_TO_CLIPBOARD)

                // Tapping anywhere on the row shows or hides the ID and the copy button together.
                expandingHolderNav.viewItem.setOnClickListener {
                    toggleSupportIdVisibility(
                        expandingHolderNav,
                        it
                    )
                }
                expandingHolderNav.button.setOnClickListener {
                    copySupportId(
                        context,
                        supportID,
                        it
                    )
                }
            }

            else -> super.onBindViewHolder(holder, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EAFNavMenuViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return when (viewType) {
            // Build the Support ID view
            ItemType.ITEM_TYPE_SUPPORT_ID.ordinal -> {
                val v = inflater.inflate(R.layout.row_menu_nav_expandable, parent, false)
                SupportIdNavViewHolder(
                    v
                )
            }

            else -> super.onCreateViewHolder(parent, viewType)
        }
    }

    /**
     * Only receivers registered with LocalBroadcastManager in this process for the
     * "startChangeSiteActivity" action receive this.
     */
    private fun openChangeSite(context: Context, view: View) {
        val changeSiteIntent = Intent()
        changeSiteIntent.action = "startChangeSiteActivity"
        LocalBroadcastManager.getInstance(context).sendBroadcast(changeSiteIntent)
    }

    /**
     * Works like openChangeSite but uses the "startSettingLibrary" action.
     */
    private fun openAppSettings(context: Context, view: View) {
        val appSettingsIntent = Intent()
        appSettingsIntent.action = "startSettingLibrary"
        LocalBroadcastManager.getInstance(context).sendBroadcast(appSettingsIntent)
    }

    /**
     * Decides from the ID text's visibility alone and sets the button to match, so the two always
     * change together.
     */
    private fun toggleSupportIdVisibility(expandingHolderNav: SupportIdNavViewHolder, view: View) {
        if (expandingHolderNav.supportTextView.visibility == View.GONE) {
            expandingHolderNav.supportTextView.visibility = View.VISIBLE
            expandingHolderNav.button.visibility = View.VISIBLE
        } else {
            expandingHolderNav.supportTextView.visibility = View.GONE
            expandingHolderNav.button.visibility = View.GONE
        }
    }

    /**
     * Puts the ID on the clipboard as plain text, labelled with the Support ID string, then shows
     * a short toast.
     */
    private fun copySupportId(context: Context, supportId: String, view: View) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(context.getString(R.string.SUPPORT_ID), supportId)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(context, context.getString(R.string.COPIED_TO_CLIPBOARD), Toast.LENGTH_SHORT)
            .show()
    }
}
