package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.AnyExtension
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Proxies
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Proxy

/**
 * Adapter for a list of Proxy items, which display a dropdown list of Person Proxies.
 */
class ProxySwitcherAdapter(itemList: List<Proxy>) : BaseAdapter() {
    /**
     * Assigning a new list here does not by itself redraw the dropdown.
     */
    var itemList: List<Proxy> = ArrayList()

    init {
        this.itemList = itemList
    }

    override fun getCount(): Int = itemList.size

    override fun getItem(position: Int): Any? = itemList[position]

    override fun getItemId(position: Int): Long {
        // There's no guarantee that the list for an adapter will remain static,
        // so use the person ID, which is valid for our current list state.
        return itemList[position].personId.hashCode().toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled convertView is reused. Otherwise the row is inflated without being attached,
        // and the parent adds it.
        val view = convertView
                ?: LayoutInflater.from(parent?.context).inflate(R.layout.row_search_contact,
                parent,
                false)

        // Grab the default data object for our Views
        val item = itemList[position]

        // Set the initials string
        val initial = view.findViewById<TextView>(com.mystlukes.play.R.id.avatar)
        initial.text = item.initial

        // Set a random background color for our initial section
        val shapeDrawable = initial.background.mutate() as GradientDrawable
        shapeDrawable.setColor(AnyExtension.getRandomBackgroundColor(item))

        // Set our display string
        val contactName = view.findViewById<TextView>(com.mystlukes.play.R.id.contactName)
        contactName.text = Proxies.getDisplayName(item, view.context)

        return view
    }

    /**
     * IDs come from the personId hash, so two proxies whose IDs hash alike share an item ID.
     */
    override fun hasStableIds(): Boolean {
        return true
    }

}
