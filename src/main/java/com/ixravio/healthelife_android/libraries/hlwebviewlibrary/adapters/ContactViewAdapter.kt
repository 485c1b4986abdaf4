/*
 * Feeds a RecyclerView of contacts, showing a single placeholder row while the first load is
 * pending or when there are no contacts. The adapter starts in the first-load state only if it is
 * built with an empty list. updateList clears that state, replaces the contents and redraws every
 * row. getItemViewType picks the row kind from that state and onCreateViewHolder inflates the
 * matching holder. onBindViewHolder then gives each holder a contact, a header flag from
 * ContactExtension.isHeaderItem and the registered click listener, while isListEmpty answers the
 * sticky header decoration.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.ContactExtension
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Contact

class ContactViewAdapter(contactList: List<Contact>) : RecyclerView.Adapter<ContactsViewHolder>(),
    StickyHeaderItemDecoration.CheckRecyclerViewAdapterList {
    private var contacts: List<Contact> = contactList
    private var clickListener: ContactClickListener? = null
    /**
     * True until updateList is first called, and only if the constructor list was empty; a
     * non-empty initial list never shows the loading row.
     */
    private var firstLoad = contactList.isEmpty()

    /**
     * An empty list still yields one row so the loading or no-results placeholder has a position
     * to occupy; zero contacts gives a count of 1.
     */
    override fun getItemCount(): Int {
        return if (contacts.size > 0) {
            contacts.size
        } else {
            1
        }
    }

    /**
     * The first-load check comes before the empty check, so an empty list shows the loading layout
     * until updateList runs and the no-results layout afterwards; every position gets the same
     * type.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            firstLoad -> ContactItemType.FIRST_LOAD.ordinal
            contacts.isEmpty() -> ContactItemType.EMPTY_LIST.ordinal
            else -> ContactItemType.CONTACT.ordinal
        }
    }
    /***
     * This method checks whether the RecyclerView adapter list is empty or not
     */
    override fun isListEmpty(): Boolean {
        return contacts.isEmpty()
    }
    /**
     * Sets the on item click listener
     */
    fun setOnItemClickedListener(listener: ContactClickListener) {
        clickListener = listener
    }

    /**
     * If contact list is updated, notify data set changed
     */
    fun updateList(newList: List<Contact>?) {
        firstLoad = false
        // A fresh ArrayList is assigned so the cast to MutableList below succeeds and the caller's
        // elements are copied in rather than the caller's list being kept; a null or empty input
        // leaves it empty.
        contacts = ArrayList()
        if (newList != null && newList.isNotEmpty()) {
            (contacts as MutableList<Contact>).addAll(newList)
        }
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ContactsViewHolder, position: Int) {
        // With no contacts the single placeholder row gets a blank Contact and never a header, so
        // position 0 is never used to index an empty list.
        val contact = (if (contacts.isNotEmpty()) contacts[position] else Contact())
        val isHeaderPosition =
            (if (contacts.isNotEmpty()) ContactExtension.isHeaderItem(
                contacts,
                position
            ) else false)
        holder.bindView(contact, isHeaderPosition, this.clickListener)
    }

    /**
     * Types are compared by enum ordinal, matching getItemViewType; any value other than the two
     * placeholder ordinals inflates a contact row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactsViewHolder {
        return if (viewType == ContactItemType.EMPTY_LIST.ordinal) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_noresults, parent, false)
            EmptyViewHolder(view)
        } else if (viewType == ContactItemType.FIRST_LOAD.ordinal) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_loading, parent, false)
            FirstContactsLoadViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_contact, parent, false)
            CustomViewHolder(view)
        }
    }
}
