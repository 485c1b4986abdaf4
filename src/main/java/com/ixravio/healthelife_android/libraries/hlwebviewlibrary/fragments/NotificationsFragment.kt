package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters.NotificationsViewAdapter
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.NotificareValues

/**
 * Lists the notification groups with their counts. The host activity implements
 * OnNotificationItemSelected and opens the selected group's page.
 */
class NotificationsFragment : Fragment() {

    /**
     * Selection of a notification group.
     */
    interface OnNotificationItemSelected {
        /**
         * Nullable in the interface, but this fragment only ever passes the clicked, non-null
         * item.
         */
        fun onNotificationItemSelected(notificareValues: NotificareValues?)
    }

    private var adapter: NotificationsViewAdapter? = null

    companion object {
        private const val NOTIFICARE_VALUES = "NOTIFICARE_VALUES"

        @JvmStatic
        fun newInstance(notificareValues: ArrayList<NotificareValues>) = NotificationsFragment().apply {
            arguments = Bundle().apply { putParcelableArrayList(NOTIFICARE_VALUES, notificareValues) }
        }
    }

    /**
     * Shows the new values, and keeps them for a view created later.
     */
    fun refreshData(notificareValues: ArrayList<NotificareValues>) {
        // Stored first, so a view created later starts from the latest values instead of those
        // given to newInstance.
        arguments?.putParcelableArrayList(NOTIFICARE_VALUES, notificareValues)
        adapter?.refreshData(notificareValues)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_notifications, container, false)
        // Cast on each view creation, so the host must implement OnNotificationItemSelected.
        // requireArguments and the !! below throw unless the fragment came from newInstance.
        val listener = requireActivity() as OnNotificationItemSelected
        // The adapter changes its list in place on refresh, so it gets its own copy.
        val values = requireArguments().getParcelableArrayList<NotificareValues>(NOTIFICARE_VALUES)!!
        adapter = NotificationsViewAdapter(ArrayList(values)).also {
            it.setOnItemClickedListener(object : NotificationsViewAdapter.NotificationItemClickListener {
                override fun onNotificationItemClicked(item: NotificareValues) = listener.onNotificationItemSelected(item)
            })
        }
        view.findViewById<RecyclerView>(R.id.notificationsList).adapter = adapter
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Released with the view; refreshData then updates only the arguments.
        adapter = null
    }
}
