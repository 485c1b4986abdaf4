/*
 * Shows navigation menu items and routes taps to a listener: a leaf item with a URI is reported
 * for opening, and an item with children reports its submenu. Binding sets each row's title and
 * adds a right-hand arrow only when the item has children. The list passed in is held by reference
 * and replaced in place by updateItems, followed by a full refresh.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.EAFNavItems

open class EAFNavMenuAdapter(itemList: ArrayList<EAFNavItems>) :
    RecyclerView.Adapter<EAFNavMenuViewHolder>() {
    private val items: ArrayList<EAFNavItems> = itemList
    private var clickListener: NavMenuClickListener? = null

    init {
        // Stable ids come from each item's id, so ids must be unique across the list for
        // RecyclerView to track rows and their animations correctly.
        setHasStableIds(true)
    }

    override fun getItemCount(): Int {
        return items.size
    }
    override fun getItemId(position: Int): Long {
        return items[position].id
    }
    /**
     * Sets the on item click listener
     */
    fun setOnItemClickedListener(listener: NavMenuClickListener) {
        clickListener = listener
    }

    /**
     * If item list is updated, notify data set changed
     */
    fun updateItems(newItems: List<EAFNavItems>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: EAFNavMenuViewHolder, position: Int) {
        val item: EAFNavItems = items[position]
        holder.textView.text = item.title?.text
        // navItems is asserted non-null, so an item whose children are null throws here during
        // binding.
        if (item.navItems!!.isNotEmpty()) {
            holder.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.menu_right, 0)
        } else {
            holder.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
        holder.textView.setOnClickListener {
            handleItemClick(item, this, it)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EAFNavMenuViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_menu_nav, parent, false)
        return EAFNavMenuViewHolder(view)
    }

    companion object {

        private fun handleItemClick(
            item: EAFNavItems,
            adapter: EAFNavMenuAdapter,
            view: View
        ) {
            // A leaf item without a URI is ignored, and nothing is reported to the listener.
            if (item.navItems!!.isEmpty()) {
                if (item.uri != null) {
                    // Navigate to the URI link.
                    adapter.clickListener?.onUriItemClicked(item)
                }
            } else {
                // Show child menu.
                adapter.clickListener?.onChildMenuClicked(item.navItems!!)
            }
        }
    }
    /**
     * This interface defines all the click event handling for items
     */
    interface NavMenuClickListener {
        fun onUriItemClicked(item: EAFNavItems)
        fun onChildMenuClicked(itemList: List<EAFNavItems>)
    }
}
