/*
 * Follows contacts from the portal's contacts API through ContactListViewModel into a RecyclerView
 * driven by ContactViewAdapter. The portal answers every request with the same four unsorted
 * contacts. The Picker listener receives them, the view model takes the items, and the adapter
 * gets the view model's list. rows() lays out the RecyclerView and reads back each row's text. The
 * test checks the loading placeholder, sorting with letter headers, clicks, search results and
 * no-results, and that a second view model reads the cached list without a second request.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.viewmodel

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.MessagingPortal
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.MessagingPortal.Companion.drive
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.MessagingPortal.Companion.idle
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.MessagingPortal.Companion.json
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.MessagingPortal.Companion.until
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters.ContactClickListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters.ContactViewAdapter
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.searchContactList
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.ContactApiLambdaManager
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Contact
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.ContactList
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.ContactApiListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactListViewModelTest {

    /** The recipient picker's side of the contacts API. */
    class Picker(private val context: Context) : ContactApiListener {
        /**
         * Volatile because the API callback writes it on another thread while until polls it on
         * the test thread.
         */
        @Volatile var served: ContactList? = null
        override fun getListenerContext() = context
        override fun onContactApiCallSuccess(contactList: ContactList) { served = contactList }
        /**
         * Any failure callback throws, which ends the test with a clear message.
         */
        override fun onContactApiCallFailure() = throw AssertionError("contacts call failed")
    }

    /**
     * The handler ignores the request, so any path and method gets this JSON; the names are
     * unsorted and one starts in lower case.
     */
    private val portal = MessagingPortal {
        json("""{"items":[{"text":"front Desk","id":"p-2"},{"text":"Dr. Ada Park","id":"p-1","alias":"Family Medicine"},
            {"text":"Billing Office","id":"p-3"},{"text":"Dr. Miguel Santos","id":"p-4"}]}""")
    }
    private val context = portal.context

    @After
    fun tearDown() = portal.shutdown()

    /** The rows a RecyclerView shows for [adapter]: (header, name) or the placeholder's text. */
    private fun rows(list: RecyclerView): List<String> {
        // A RecyclerView creates child views only for space it has been laid out in, so a fixed
        // 1080 by 4000 size is given to make every row exist.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        // A contact row becomes "header|name", for example "B|Billing Office"; a row without a
        // name view is read as the loading placeholder, and failing that as the no-results row.
        return (0 until list.childCount).map { list.getChildAt(it) }.map { row ->
            row.findViewById<TextView>(R.id.contactName)?.let { "${row.findViewById<TextView>(R.id.header).text}|${it.text}" }
                ?: row.findViewById<TextView>(R.id.loadingText)?.text?.toString()
                ?: row.findViewById<TextView>(R.id.no_results_text_id).text.toString()
        }
    }

    @Test
    fun contactsAreListedWithLetterHeadersSearchedAndCached() {
        val adapter = ContactViewAdapter(emptyList())
        val clicked = mutableListOf<Contact>()
        adapter.setOnItemClickedListener(object : ContactClickListener {
            override fun onContactClicked(contact: Contact) { clicked += contact }
        })
        val list = RecyclerView(context).apply { layoutManager = LinearLayoutManager(context); this.adapter = adapter }
        // An adapter with an empty list shows only the loading placeholder.
        assertEquals(listOf("Loading contacts…"), rows(list))

        // Nothing cached: the contacts come from the portal through the picker's listener.
        val picker = Picker(context)
        val viewModel = ContactListViewModel()
        drive { viewModel.getContactList(context, ContactApiLambdaManager(picker).getContactApiLambda()) }
        // Waits until the API response has reached the picker on its callback thread.
        until { picker.served != null }
        drive { viewModel.setContactList(picker.served!!.items, context) }
        adapter.updateList(viewModel.getContactListImmediate())
        // Names sort without regard to case, so "front Desk" comes after the D names and gets an
        // upper-case "F" header. Only the first name under a letter shows that letter, so the
        // second D row's header is empty.
        assertEquals(listOf("B|Billing Office", "D|Dr. Ada Park", "|Dr. Miguel Santos", "F|front Desk"), rows(list))
        // Row 1 is the D contact with id p-1, so the click must hand that contact to the listener.
        list.getChildAt(1).performClick()
        assertEquals("p-1", clicked.single().contactId)
        // single() also proves the portal was called exactly once for the list.
        assertEquals(MessagingPortal.MESSAGING_COOKIE, portal.requests.single().getHeader("Cookie"))
        assertEquals("/messaging/api/contacts", portal.requests.single().path)

        // "dr. " matches both D names, so search ignores case and keeps the trailing space. The
        // first match again gets the "D" header.
        adapter.updateList(viewModel.getContactListImmediate().searchContactList("dr. "))
        assertEquals(listOf("D|Dr. Ada Park", "|Dr. Miguel Santos"), rows(list))
        adapter.updateList(viewModel.getContactListImmediate().searchContactList("nobody"))
        // A search with no match shows the no-results row in place of contacts.
        assertEquals(listOf("No contacts found."), rows(list))

        // The next picker reads the cache and asks the portal nothing.
        val next = ContactListViewModel()
        // The fetch lambda throws if called, so getting past idle() proves the list came from the
        // cache.
        drive { next.getContactList(context) { throw AssertionError("contacts fetched again") } }
        idle()
        assertEquals(listOf("Billing Office", "Dr. Ada Park", "Dr. Miguel Santos", "front Desk"),
            next.getContactListImmediate().map { it.contactName })
        // Still one request in total: the second view model did not reach the portal.
        assertEquals(1, portal.requests.size)
    }
}
