/*
 * Tests MessageListViewModel's message boxes: fetching, caching, filling in details, searching and
 * filtering. The first test repeats, for each MessageListType, a visit that fetches and caches, a
 * visit that reads the cache and fills in details, and a visit after invalidation that fetches
 * again. The second test fills details from either the JSON API or the HTML message page, keeps
 * them in one cache file per message, and reuses them. The third test checks search, filters, and
 * how getMessageListTypeByUrl maps URLs to boxes. Each test builds its own portal, and tearDown
 * shuts it if one was made.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.viewmodel

import android.content.Context
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.MessagingPortal
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.MessagingPortal.Companion.drive
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.MessagingPortal.Companion.html
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.MessagingPortal.Companion.idle
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.MessagingPortal.Companion.json
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.MessagingPortal.Companion.status
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.MessagingPortal.Companion.until
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.searchMessageList
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.MessageApiLambdaManager
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.MessageFilterType
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.MessageListType
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Message
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MessageAttachment
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MessageList
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.PersonDetails
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.MessagingListApiListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.getMessageListTypeByUrl
import com.google.gson.Gson
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MessageListViewModelTest {

    /** The screen's side of the list API: it hands this listener in and shows what arrives. */
    class Screen(private val context: Context) : MessagingListApiListener {
        /**
         * Volatile because the list callback writes it on another thread while until polls it on
         * the test thread.
         */
        @Volatile var served: MessageList? = null
        override fun getListenerContext() = context
        override fun onListApiCallSuccess(messageList: MessageList) { served = messageList }
        /**
         * Any failure callback throws, which ends the test with a clear message.
         */
        override fun onListApiCallFailure() = throw AssertionError("list call failed")
    }

    /**
     * Only tests that build a portal set this; searchAndFilters doesn't, so tearDown skips the
     * shutdown when it is null.
     */
    private var portal: MessagingPortal? = null

    @After
    fun tearDown() {
        portal?.shutdown()
    }

    /**
     * Every message belongs to person 1001, and hasAttachments is derived from the list, so the
     * two always agree in fixtures.
     */
    private fun message(id: String, time: String, subject: String, contents: String? = null, reviewed: Boolean = false,
                        attachments: List<MessageAttachment> = emptyList()) =
        Message(timeSent = time, personId = "1001", messageId = id, subject = subject, contents = contents,
            isReviewed = reviewed, hasAttachments = attachments.isNotEmpty(), attachments = attachments.toMutableList())

    /**
     * idle() after setting the type lets pending main-looper work finish before the test uses the
     * view model.
     */
    private fun listViewModel(type: MessageListType) = MessageListViewModel().apply { messageListType = type }.also { idle() }

    @Test
    fun eachBoxIsServedThenReadFromCache() {
        val portal = MessagingPortal { r ->
            val url = r.requestUrl!!
            // A box list path gives the box name as group 1, for example "sent" from
            // /messaging/api/sent; encodedPath leaves out any query.
            val box = Regex("/messaging/api/(inbox|sent|trash)").matchEntire(url.encodedPath)?.groupValues?.get(1)
            // group 1 is whatever lies between /messaging/api and /messages, empty for
            // /messaging/api/messages/..., and group 2 is the message id. The expected contents
            // require group 1 to equal the box's getBoxName.
            val detail = Regex("/messaging/api(.*)/messages/1001/(.+)").matchEntire(url.encodedPath)?.groupValues
            when {
                // Each box serves one message with id "<box>-1" and subject "About <box>".
                box != null -> json(Gson().toJson(MessageList(listOf(message("$box-1", "2024-03-04", "About $box")))))
                detail != null -> json(Gson().toJson(message(detail[2], "2024-03-04", "About", "<p>${detail[2]} in '${detail[1]}'</p>")))
                else -> status(404)
            }
        }.also { portal = it }
        val context = portal.context

        // Requests pile up across all types and are checked after the loop.
        for (type in MessageListType.values()) {
            // First visit: nothing cached, so the box is fetched through the listener.
            val screen = Screen(context)
            val first = listViewModel(type)
            drive { first.getMessageList(context, MessageApiLambdaManager(type, screen).getMessageApiLambda()) }
            // A non-null listApiCall shows that this visit started a fetch.
            assertTrue(first.listApiCall != null)
            until { screen.served != null }
            // The served items are set on the view model and then cached, which is what the second
            // visit reads.
            first.setMessageList(screen.served!!.items)
            drive { first.cacheMessageList(context) }

            // Second visit: the cached list is shown at once and its details are filled in.
            val second = listViewModel(type)
            drive { second.getMessageList(context, { throw AssertionError("list fetched again") }) }
            // The lambda would throw if called, and a null listApiCall confirms no fetch was
            // started.
            assertNull(second.listApiCall)
            val box = type.name.lowercase()
            val shown = second.getMessageListImmediate().single()
            assertEquals("About $box", shown.subject)
            // The cached list had no contents; they come from the detail endpoint, which names the
            // id and the box segment.
            assertEquals("<p>$box-1 in '${type.getBoxName(context)}'</p>", shown.contents)

            // Dropping the cache makes the next visit fetch again.
            drive { second.invalidateCachedList(context) }
            val again = Screen(context)
            val third = listViewModel(type)
            drive { third.getMessageList(context, MessageApiLambdaManager(type, again).getMessageApiLambda()) }
            until { again.served != null }
        }

        // List calls are the /messaging/api/ paths without "messages", which leaves out the detail
        // calls.
        val listCalls = portal.requests.filter { it.path!!.startsWith("/messaging/api/") && !it.path!!.contains("messages") }
        // Each box is listed twice, on the first and third visits, giving inbox, inbox, sent,
        // sent, trash, trash in the order of MessageListType.values().
        assertEquals(listOf("/messaging/api/inbox", "/messaging/api/sent", "/messaging/api/trash").flatMap { listOf(it, it) },
            listCalls.map { it.path })
        assertEquals(MessagingPortal.MESSAGING_COOKIE, listCalls[0].getHeader("Cookie"))
        assertEquals("application/json", listCalls[0].getHeader("Accept"))
    }

    @Test
    fun detailsComeFromTheApiOrTheMessagePageAndAreCachedPerMessage() {
        // The page gives the contents from the first card item, reply and forward links, and one
        // attachment with its name and download link. The expected attachment id "a-9" is the last
        // segment of that link.
        val page = """<html><body><div class="messages-container"></div>
            <div class="consumer-card message-detail">
              <div class="consumer-card-item"><p>From the page</p></div>
              <div class="consumer-card-item"><a href="/messaging/1001/m-2/reply/">Reply</a><a href="/messaging/1001/m-2/forward/">Forward</a></div>
              <ul><li><div><div class="attachment-name"><p>scan.pdf</p></div>
                <div class="span-last"><footer><a href="/messaging/attachments/1001/m-2/a-9/">Download</a></footer></div></div></li></ul>
            </div></body></html>"""
        // m-1 has API details, m-2 only a page that is served just for Accept text/html, and m-3
        // an empty page; anything else gets 500.
        val portal = MessagingPortal { r: RecordedRequest ->
            when (r.requestUrl!!.encodedPath) {
                "/messaging/api/messages/1001/m-1" -> json(Gson().toJson(message("m-1", "2024-03-04", "Lab", "<p>From the API</p>")))
                "/messaging/1001/m-2" -> if (r.getHeader("Accept") == "text/html") html(page) else status(406)
                "/messaging/1001/m-3" -> html("")
                else -> status(500)
            }
        }.also { portal = it }
        val context = portal.context
        // An attachment that comes with the list entry, checked later to survive when no details
        // are found.
        val kept = MessageAttachment("/messaging/attachments/1001/m-3/a-3/", "a-3", "x-ray.png")
        // A local function so each call builds fresh Message objects, and the second view model
        // can't see changes made to the first one's.
        fun inbox() = listOf(message("m-1", "2024-03-04", "Lab"), message("m-2", "2024-03-03", "Scan"),
            message("m-3", "2024-03-02", "X-ray", attachments = listOf(kept)))

        val viewModel = listViewModel(MessageListType.INBOX)
        viewModel.setMessageList(inbox())
        val events = mutableListOf<String>()
        // The two callbacks bracket the whole detail load, in that order.
        drive { viewModel.getAllMessageDetails(context, { events += "started" }, { events += "done" }) }

        // Destructuring follows the list order, which setMessageList kept as m-1, m-2, m-3.
        val (m1, m2, m3) = viewModel.getMessageListImmediate()
        assertEquals(listOf("started", "done"), events)
        assertEquals("<p>From the API</p>", m1.contents)
        assertEquals("<p>From the page</p>", m2.contents)
        assertEquals("/messaging/1001/m-2/reply/", m2.replyUrl)
        assertEquals("/messaging/1001/m-2/forward/", m2.forwardUrl)
        // The page's attachment takes the place of the list's empty one, with its URL, id and
        // name.
        assertEquals(listOf(MessageAttachment("/messaging/attachments/1001/m-2/a-9/", "a-9", "scan.pdf")), m2.attachments)
        assertTrue(m2.hasAttachments)
        // Neither source had details for m-3 (its page is empty): it keeps what the list gave it.
        assertNull(m3.contents)
        assertEquals(listOf(kept), m3.attachments)
        assertTrue(m3.hasAttachments)
        // Details are cached under cacheDir/messaging/<personId>/<messageId>; m-3 found none, so
        // no file was written for it.
        assertTrue(File(context.cacheDir, "messaging/1001/m-2").exists())
        assertFalse(File(context.cacheDir, "messaging/1001/m-3").exists())

        // The next screen gets the contents from the per-message cache without asking again.
        val asked = portal.requests.size
        val next = listViewModel(MessageListType.INBOX)
        // Only m-1 and m-2 are given, and both have cached details.
        next.setMessageList(inbox().take(2))
        drive { next.getAllMessageDetails(context) }
        // An unchanged request count shows that both sets of details came from the per-message
        // cache.
        assertEquals(asked, portal.requests.size)
        assertEquals(listOf("<p>From the API</p>", "<p>From the page</p>"), next.getMessageListImmediate().map { it.contents })
        assertEquals("scan.pdf", next.getMessageListImmediate()[1].attachments.single().name)
    }

    @Test
    fun searchAndFilters() {
        val viewModel = listViewModel(MessageListType.INBOX)
        val labs = message("m-1", "2024-03-01", "Lab results", "<p>All normal</p>", reviewed = true)
        val newer = message("m-2", "2024-03-05", "Follow-up", "<p>About your lab visit</p>",
            attachments = listOf(MessageAttachment("/a/b/c/d/a-1", "a-1", "lab.pdf")))
        val other = message("m-3", "2024-03-04", "Billing", "<p>Statement</p>").apply { sender = PersonDetails("p-9", "Lab Desk") }
        val noContents = message("m-4", "2024-03-06", "Lab order")
        viewModel.setMessageList(listOf(labs, newer, other, noContents))

        // "LAB" matches the subject of one message, the contents of another and the sender name of
        // a third, so search ignores case. The m-4 message has "Lab" in its subject but no
        // contents and is left out. The result is newest first by timeSent.
        assertEquals(listOf(newer, other, labs), viewModel.getMessageListImmediate().searchMessageList("LAB"))
        // Unread means not reviewed; this result keeps the order the list was given in, with m-4
        // (the newest) last.
        assertEquals(listOf(newer, other, noContents), viewModel.filterList(MessageFilterType.UNREAD.filter))
        assertEquals(listOf(newer), viewModel.filterList(MessageFilterType.ATTACHMENTS.filter))

        val context = RuntimeEnvironment.getApplication()
        // The inbox is /messaging/, the sent box is matched with or without a host and also below
        // it; compose and non-messaging URLs give null.
        assertEquals(MessageListType.INBOX, getMessageListTypeByUrl(context, "https://portal.example/messaging/"))
        assertEquals(MessageListType.SENT, getMessageListTypeByUrl(context, "/messaging/sent/"))
        assertEquals(MessageListType.SENT, getMessageListTypeByUrl(context, "https://portal.example/messaging/sent/1001/m-2/"))
        assertEquals(MessageListType.TRASH, getMessageListTypeByUrl(context, "https://portal.example/messaging/trash/"))
        assertNull(getMessageListTypeByUrl(context, "https://portal.example/messaging/compose?xhr=True"))
        assertNull(getMessageListTypeByUrl(context, "https://portal.example/appointments/"))
    }
}
