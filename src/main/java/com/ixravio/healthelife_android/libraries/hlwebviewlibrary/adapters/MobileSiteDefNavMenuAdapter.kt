/*
 * RecyclerView adapter that shows MobileSiteDefNavItem entries as single text rows, marking items
 * with children by a right arrow. Taps go through handleItemClick to the one listener set by
 * setOnItemClickedListener. The adapter works on the list object passed in, and updateItems
 * refills it in place and redraws everything. Stable ids come from each item's id, so those ids
 * must be unique within the list.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.SamsungHealthPrePrompt
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MobileSiteDefNavItem
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLWebViewUtil

/**
 * Adapter for the main site navigator menu.
 */
@SuppressLint("NewApi")
open class MobileSiteDefNavMenuAdapter(private val itemList: ArrayList<MobileSiteDefNavItem>) : RecyclerView.Adapter<MobileSiteDefNavMenuViewHolder>() {

  init {
    setHasStableIds(true)
  }

  interface MobileSiteDefNavMenuClickListener {
    fun onMobileSiteDefChildMenuClicked(itemList: List<MobileSiteDefNavItem>)
    fun onMobileSiteDefUriItemClicked(item: MobileSiteDefNavItem)
  }

  /**
   * Null until setOnItemClickedListener runs, and taps before then are dropped by the safe calls
   * in handleItemClick.
   */
  private var clickListener: MobileSiteDefNavMenuClickListener? = null

  override fun getItemCount(): Int {
    return itemList.size
  }

  override fun getItemId(position: Int): Long {
    return itemList[position].id
  }

  fun setOnItemClickedListener(listener : MobileSiteDefNavMenuClickListener) {
    this.clickListener = listener
  }

  /**
   * Clears and refills the same list object, so a subclass holding that reference sees the new
   * items too.
   */
  fun updateItems(newItems: List<MobileSiteDefNavItem>) {
    itemList.clear()
    itemList.addAll(newItems)
    notifyDataSetChanged()
  }

  override fun onBindViewHolder(holder: MobileSiteDefNavMenuViewHolder, position: Int) {
    val item : MobileSiteDefNavItem = itemList[position]
    holder.textView.text = item.getFilterTitle()
    // The else branch clears the arrow because a recycled row may still carry it from an earlier
    // item.
    if (item.navItems?.isNotEmpty() == true) {
      holder.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.menu_right, 0)
    } else {
      holder.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
    }
    holder.textView.setOnClickListener { view -> handleItemClick(item, this, holder, view) }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MobileSiteDefNavMenuViewHolder {
    val context: Context = parent.context
    val inflater = LayoutInflater.from(context)
    val view = inflater.inflate(R.layout.row_menu_nav, parent, false)
    return MobileSiteDefNavMenuViewHolder(view)
  }

  companion object {
    /**
     * Items with children open the child menu, first showing the pre-prompt dialog when
     * HLWebViewUtil asks for it for the item's uri. Leaf items call the uri listener only when
     * they have a uri, and otherwise the tap does nothing.
     */
    private fun handleItemClick(item: MobileSiteDefNavItem, adapter: MobileSiteDefNavMenuAdapter, holder: MobileSiteDefNavMenuViewHolder, view: View) {
      val navItems: List<MobileSiteDefNavItem>? = item.navItems
      if (navItems.isNullOrEmpty()) {
        if (item.uri != null) {
          adapter.clickListener?.onMobileSiteDefUriItemClicked(item)
        }
      } else {
        if (HLWebViewUtil.shouldShowPrePrompt(holder.textView.context, item.uri)) {
          val samsungHealthPopUpDialog = SamsungHealthPrePrompt.newInstance(true)
          // The row's context must be an AppCompatActivity, whose support fragment manager hosts
          // the dialog.
          samsungHealthPopUpDialog.showAllowingStateLoss((holder.textView.context as AppCompatActivity).supportFragmentManager, "samsung_prompt_fragment")
        }
        adapter.clickListener?.onMobileSiteDefChildMenuClicked(navItems)
      }
    }
  }
}
