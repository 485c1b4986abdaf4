/*
 * Drives MoveMessageClient and SetSenderClient against a MessagingPortal. The portal's handler
 * keeps two in-memory boxes, so each move really changes where message m-1 sits and a repeated
 * move fails. Each client reports through subscribed success and failure callbacks, which the
 * tests record as strings and compare in order. The tests then read portal.requests for cookies,
 * Referer, paths and form bodies. tearDown shuts the portal and puts back a plain Logger, because
 * one test replaces NRLogger.logger.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.clients

import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.MessagingPortal
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.MessagingPortal.Companion.drive
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.MessagingPortal.Companion.html
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.MessagingPortal.Companion.status
import com.ixravio.healthelife_android.libraries.hlcommonslib.util.Logger
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Message
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.NRLogger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessagingClientsTest {

    /** Boxes of message ids that the portal's message-page form posts really change. */
    private val inbox = mutableListOf("m-1")
    /**
     * Starts empty; a move out of the inbox adds the id here.
     */
    private val trash = mutableListOf<String>()

    /**
     * A POST to /messaging/1001/m-N/ moves m-N from inbox to trash. A POST to
     * /messaging/trash/1001/m-N/ moves it back to the inbox when action_flag is 0 and drops it
     * otherwise. An id missing from its source box gets 404, which is how the second delete of m-1
     * fails.
     */
    private val portal = MessagingPortal { r ->
        val move = Regex("/messaging(/trash)?/1001/(m-\\d)/").matchEntire(r.path!!)
        // Reading a clone leaves the recorded body intact for the later reads through
        // portal.requests. With "csrfmiddlewaretoken=c-1&action_flag=0" the flag is "0"; a body
        // without the key gives the whole body back.
        val flag = r.body.clone().readUtf8().substringAfter("action_flag=")
        when {
            // The lock on inbox guards both lists, since the handler runs on the server's threads
            // while the test thread reads them.
            r.method == "POST" && move != null -> synchronized(inbox) {
                val id = move.groupValues[2]
                val from = if (move.groupValues[1].isEmpty()) inbox else trash
                // return@synchronized makes the 404 the value of the lock block, so it becomes the
                // handler's response.
                if (!from.remove(id)) return@synchronized status(404)
                // An identity check is needed because both boxes are lists that could be equal by
                // content.
                if (from === inbox) trash += id else if (flag == "0") inbox += id
                html("<html><body></body></html>")
            }
            // Only the compose request for person 1002 succeeds; 1003 in the second test falls to
            // the 404 below.
            r.path == "/messaging/compose?xhr=True&update_auth_users=true&personID=1002" -> html("<form></form>")
            else -> status(404)
        }
    }
    private val context = portal.context
    /**
     * The person id and message id are what the expected request paths are built from, for example
     * /messaging/1001/m-1/.
     */
    private val message = Message(personId = "1001", messageId = "m-1")

    @After
    fun tearDown() {
        portal.shutdown()
        // Restores the default logger that senderIsSetBeforeComposing replaces.
        NRLogger.logger = Logger()
    }

    @Test
    fun messageIsMovedToTrashAndBackThenDeleted() {
        val results = mutableListOf<String>()
        // Each pair is (success, failure); the failure callback receives an error that is recorded
        // after the colon.
        MoveMessageClient.subscribeToMoveInboxMessageToTrashResults({ results += "trashed" }, { results += "not trashed: $it" })
        MoveMessageClient.subscribeToMoveTrashMessageToInboxResults({ results += "restored" }, { results += "not restored: $it" })
        MoveMessageClient.subscribeToDeleteMessageResults({ results += "deleted" }, { results += "not deleted: $it" })

        drive { MoveMessageClient.moveInboxMessageToTrash(context, message) }
        assertEquals(listOf("trashed"), results)
        assertEquals(listOf("m-1"), trash)
        drive { MoveMessageClient.moveTrashMessageToInbox(context, message) }
        assertEquals(listOf("m-1"), inbox)
        drive { MoveMessageClient.moveInboxMessageToTrash(context, message) }
        drive { MoveMessageClient.permanentlyDeleteMessage(context, message) }
        // Trash, restore, trash, delete: after the delete m-1 is in neither box.
        assertEquals(listOf("trashed", "restored", "trashed", "deleted"), results)
        assertEquals(emptyList<String>(), inbox + trash)

        val post = portal.requests.first()
        // Both cookies are sent joined with "; ", CSRF first and session second.
        assertEquals("csrftoken=c-1; sessionid=s-1", post.getHeader("Cookie"))
        // The Referer is the server root without its trailing slash.
        assertEquals(portal.server.url("/").toString().removeSuffix("/"), post.getHeader("Referer"))
        // Path picks the source box and action_flag picks the action: 1 to trash from the inbox or
        // to delete from trash, 0 to restore.
        assertEquals(listOf("/messaging/1001/m-1/ csrfmiddlewaretoken=c-1&action_flag=1",
            "/messaging/trash/1001/m-1/ csrfmiddlewaretoken=c-1&action_flag=0",
            "/messaging/1001/m-1/ csrfmiddlewaretoken=c-1&action_flag=1",
            "/messaging/trash/1001/m-1/ csrfmiddlewaretoken=c-1&action_flag=1"),
            portal.requests.map { "${it.path} ${it.body.clone().readUtf8()}" })

        // Deleting it again fails at the portal; with the session gone nothing is sent at all.
        drive { MoveMessageClient.permanentlyDeleteMessage(context, message) }
        // With the session cookie replaced, the next delete fails as SESSION_EXPIRED before any
        // POST, so the count stays at 4 moves plus the rejected repeat delete.
        HLSharePreference.setSessionCookie("sessionid=expired", context)
        drive { MoveMessageClient.permanentlyDeleteMessage(context, message) }
        // drop(4) skips the four successful results asserted above.
        assertEquals(listOf("not deleted: UNEXPECTED_SERVICE_ERROR", "not deleted: SESSION_EXPIRED"), results.drop(4))
        assertEquals(5, portal.requests.size)
    }

    @Test
    fun senderIsSetBeforeComposing() {
        val results = mutableListOf<String>()
        SetSenderClient.subscribeToSetSenderResults({ results += "set" }, { results += "not set: $it" })

        drive { SetSenderClient.setSender(context, "1002") }

        assertEquals(listOf("set"), results)
        // portal.requests holds just this GET, yet a sequenceNumber of 1 (counted from 0 per
        // connection) shows an earlier request on the same connection.
        val request = portal.requests.single()
        assertEquals("GET", request.method)
        assertEquals("csrftoken=c-1; sessionid=s-1", request.getHeader("Cookie"))
        // The session probe's connection is freed and carries the request too.
        assertEquals(1, request.sequenceNumber)

        // A failure is logged without the query, which names the person.
        val logged = mutableListOf<Map<String, Any>>()
        // This logger keeps the params of every logUserAction call so the logged error can be read
        // back.
        NRLogger.logger = object : Logger() {
            override fun logUserAction(type: String, status: String, params: MutableMap<String, Any>) { logged += params }
        }
        drive { SetSenderClient.setSender(context, "1003") }
        assertEquals(listOf("set", "not set: UNEXPECTED_SERVICE_ERROR"), results)
        // The expected message holds the method, the URL up to its path and the status with its
        // reason phrase.
        assertEquals("GET ${portal.server.url("/messaging/compose")} resulted in 404 Client Error",
            (logged.single()["param_error"] as Exception).message)
    }

    @Test
    fun aCsrfTokenWithPaddingIsPostedWhole() {
        // The CSRF value ends in "=" padding, which must reach the form uncut and percent-encoded
        // as %3D.
        HLSharePreference.setIqhCsrfCookie("csrftoken=YzE=", context)
        drive { MoveMessageClient.moveInboxMessageToTrash(context, message) }
        assertEquals("csrfmiddlewaretoken=YzE%3D&action_flag=1", portal.requests.single().body.readUtf8())
    }
}
