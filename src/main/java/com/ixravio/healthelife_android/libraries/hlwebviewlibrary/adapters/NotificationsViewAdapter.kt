/*
 * Shows a list of notification entries. Each row is a title with an icon chosen by the entry's
 * type and a count in parentheses. refreshData replaces the list contents in place and redraws
 * every row. onBindViewHolder fills each row and wires both of its text views to the listener
 * given to setOnItemClickedListener.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.NotificareValues

/**
 * The Adapter for a RecyclerView of notification items
 */
class NotificationsViewAdapter(
    private val itemList: ArrayList<NotificareValues>
) : RecyclerView.Adapter<NotificationsViewHolder>() {
    /**
     * Custom typed Listener for notification item click
     */
    interface NotificationItemClickListener {
        fun onNotificationItemClicked(item: NotificareValues)
    }

    /**
     * Handles click events on notification items
     */
    private var listener: NotificationItemClickListener? = null

    override fun getItemCount(): Int = itemList.size

    /**
     * Empties and refills the list the adapter was built with, which is the caller's own
     * ArrayList, so the caller's list changes too. Every row is then redrawn rather than only the
     * changed ones.
     */
    fun refreshData(newList: ArrayList<NotificareValues>) {
        itemList.clear()
        itemList.addAll(newList)
        notifyDataSetChanged()
    }

    /**
     * Set the current OnNotificationItemClickListener listener.
     */
    fun setOnItemClickedListener(listener: NotificationItemClickListener) {
        this.listener = listener
    }

    override fun onBindViewHolder(holder: NotificationsViewHolder, position: Int) {
        val notificationItem = itemList[position]
        var prefixNotificationTextDrawable = 0
        // A null type throws here. "messaging" gets the mail icon and "appointments" the calendar
        // icon. Any other type gets 0, which sets no icon.
        val notificationDrawable = when (notificationItem.type!!) {
            "messaging" -> {
                R.drawable.mail
            }
            "appointments" -> {
                R.drawable.calendar
            }
            else -> {
                prefixNotificationTextDrawable
            }
        }
        holder.titleTextView.text = notificationItem.displayText

        // A count of 3 shows as "(3)".
        holder.countTextView.text = String.format("(%d)",
                notificationItem.notificationCount)
        // The start slot gets the type icon. The end slot gets prefixNotificationTextDrawable,
        // which is always 0, so no end icon is drawn.
        holder.titleTextView.setCompoundDrawablesWithIntrinsicBounds(notificationDrawable,
                0,
                prefixNotificationTextDrawable,
                0)

        // The title and the count both report the same item. If no listener has been set, a tap
        // does nothing.
        holder.titleTextView.setOnClickListener {
            listener?.onNotificationItemClicked(notificationItem)
        }
        holder.countTextView.setOnClickListener {
            listener?.onNotificationItemClicked(notificationItem)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationsViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.notifications_view_item,
            parent,
            false)
        return NotificationsViewHolder(
            v
        )
    }
}
