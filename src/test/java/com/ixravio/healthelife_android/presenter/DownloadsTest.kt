/*
 * Tests file downloads from the portal web view under Robolectric, using a DownloadManager shadow
 * registered through Config. A download begins through the web view's download listener. The test
 * then acts as the download service: it writes the file, marks the request successful and
 * broadcasts ACTION_DOWNLOAD_COMPLETE, after which the app should open the file with a view intent
 * through its file provider. Calendar data links are expected to become one insert intent per
 * event, and the downloads tab should list files from the app's external downloads folder. The get
 * helper fetches from the backend with OkHttp and fails on any status other than 200.
 */
package com.ixravio.healthelife_android.presenter

import com.ixravio.healthelife_android.ShadowRetrofitPlatform
import android.app.DownloadManager
import android.content.Intent
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.CalendarContract
import android.view.View
import android.webkit.CookieManager
import android.widget.ImageView
import com.ixravio.healthelife_android.R
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowToast
import stubs.downloads.DownloadManagerWithMediaType
import java.io.File
import java.time.Instant
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["retrofit2"], shadows = [ShadowRetrofitPlatform::class, DownloadManagerWithMediaType::class])
class DownloadsTest {
    /**
     * JUnit creates a new test instance for each test, so this value is built afresh for every
     * test and stopped in stop.
     */
    private val p = NavPortal.eafSite()

    @After
    fun stop() = p.stop()

    @Test
    fun aFileLinkDownloadsWithThePortalSessionAndOpensWhenDone() {
        p.findSession()
        // The portal opens the attachment in a new window, whose page turns out to be a download.
        val transport = p.webView.WebViewTransport()
        shadowOf(p.webView).webChromeClient.onCreateWindow(p.webView, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport))
        val url = p.backend.url() + "messaging/attachments/1001/m-101/a-1"
        // The file is fetched with the cookie the web view holds, so the disposition and type
        // headers are the ones the portal really serves.
        val served = get(url, mapOf("Cookie" to CookieManager.getInstance().getCookie(url)))
        // The served Content-Disposition and Content-Type are passed on unchanged, so the app must
        // take the file name and type from them.
        shadowOf(transport.webView).downloadListener.onDownloadStart(url, "WebView", served.header("Content-Disposition"), served.header("Content-Type"), 50)

        val downloads = Shadow.extract<DownloadManagerWithMediaType>(p.app.getSystemService(DownloadManager::class.java))
        // Robolectric numbers the requests from 0.
        val id = downloads.requestCount - 1L
        val request = Shadow.extract<ShadowDownloadManager.ShadowRequest>(downloads.getRequest(id))
        // Header pairs become a map. If a name repeats, its last value wins.
        val headers = request.requestHeaders.associate { it.first to it.second }
        assertEquals("en", headers["Accept-Language"])
        // The expected name comes from the served Content-Disposition, and the file goes to the
        // app's external downloads folder.
        val file = File(p.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "lab-report.pdf")
        assertEquals(file.path, request.destination.path)
        // The download service fetches it as asked (the portal answers only with its session) and reports it done.
        file.writeBytes(get(url, headers).body!!.bytes())
        // The status is set before the broadcast because the app reads the request's state when
        // the completion for this id arrives.
        request.status = DownloadManager.STATUS_SUCCESSFUL
        p.app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        p.idle()

        // Zero children means the window opened for the attachment has been removed.
        assertEquals(0, p.webView.childCount)
        val view = shadowOf(p.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The URI is the file provider's mapping of the external downloads folder. The read grant
        // lets the viewing app open it.
        assertEquals("content://com.ixravio.healthelife_android.fileprovider/external_files/Download/lab-report.pdf", view.data.toString())
        assertEquals("application/pdf", view.type)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun twoDownloadsEachOpenWithTheirOwnTypeAndLetGoOfTheirReceivers() {
        val listener = shadowOf(p.webView).downloadListener
        val downloads = Shadow.extract<DownloadManagerWithMediaType>(p.app.getSystemService(DownloadManager::class.java))
        val files = listOf("lab-report.pdf" to "application/pdf", "care-plan.png" to "image/png")
        // Each start enqueues one request, so the id is taken right after its start, before the
        // next one shifts the count.
        val ids = files.map { (name, type) ->
            listener.onDownloadStart(p.backend.url() + "files/$name", "WebView", "attachment; filename=\"$name\"", type, 4)
            downloads.requestCount - 1L
        }
        // The download service stores the first and reports it done while the second is still pending, then the second.
        for ((id, file) in ids.zip(files)) {
            val request = Shadow.extract<ShadowDownloadManager.ShadowRequest>(downloads.getRequest(id))
            // The request's destination path is where the app expects the finished file to be.
            File(request.destination.path).writeBytes(ByteArray(4))
            request.status = DownloadManager.STATUS_SUCCESSFUL
            p.app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            p.idle()
            val view = shadowOf(p.activity).nextStartedActivity
            // The opened file's last path segment and type are compared as a pair against the name
            // and type the download started with.
            assertEquals(file, view.data.lastPathSegment to view.type)
        }
        // Each finished download lets go of its receiver.
        assertEquals(0, shadowOf(p.app).registeredReceivers.count { it.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) })
    }

    @Test
    fun aCalendarLinkOffersEachEventToTheCalendarApp() {
        // The calendar text travels base64-encoded in a data URI. The listener is given
        // text/calendar with no disposition and a length of 0.
        val link = "data:text/calendar;base64," + Base64.getEncoder().encodeToString(ICS.toByteArray())
        val listener = shadowOf(p.webView).downloadListener
        listener.onDownloadStart(link, "WebView", "", "text/calendar", 0)

        // The most recent start comes first.
        val labVisit = shadowOf(p.activity).nextStartedActivity
        val checkup = shadowOf(p.activity).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, checkup.action)
        assertEquals("vnd.android.cursor.item/event", checkup.type)
        // DTSTART and DTEND are UTC times and must arrive as epoch milliseconds in the begin and
        // end extras.
        assertEquals(Instant.parse("2024-03-12T10:30:00Z").toEpochMilli(), checkup.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
        assertEquals(Instant.parse("2024-03-12T11:00:00Z").toEpochMilli(), checkup.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0))
        assertEquals("Annual checkup", checkup.getStringExtra(CalendarContract.Events.TITLE))
        assertEquals("Bring your insurance card.", checkup.getStringExtra(CalendarContract.Events.DESCRIPTION))
        assertEquals("Ixravio Community Clinic", checkup.getStringExtra(CalendarContract.Events.EVENT_LOCATION))
        assertEquals("FREQ=YEARLY", checkup.getStringExtra(CalendarContract.Events.RRULE))
        assertEquals("Lab visit", labVisit.getStringExtra(CalendarContract.Events.TITLE))

        // Without a calendar app.
        shadowOf(p.app).checkActivities(true)
        listener.onDownloadStart(link, "WebView", "", "text/calendar", 0)
        assertEquals("No calendar app was found to add this event.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theDownloadsTabListsTheDownloadedFilesAndOpensThem() {
        p.findSession()
        p.until { p.activity.notificareCallFinished }
        p.tab(R.id.btm_navigation_downloads)
        // The empty-list text shows while the downloads folder holds no files.
        assertEquals(View.VISIBLE, p.fragment!!.requireView().findViewById<View>(R.id.downloadsEmptyText).visibility)

        val folder = p.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
        // The report gets the later modification time and is expected as the first row.
        File(folder, "lab-report.pdf").apply { writeBytes(ByteArray(2048)); setLastModified(2_000_000_000) }
        File(folder, "checkup.ics").apply { writeText(ICS); setLastModified(1_000_000_000) }
        // Switching away and back rebuilds the list so it picks up the two new files.
        p.tab(R.id.btm_navigation_home)
        p.tab(R.id.btm_navigation_downloads)
        val rows = p.rows()
        // 2048 bytes shows as 2.0 KB, so the size is divided by 1024 and shown to one decimal
        // place.
        assertEquals("lab-report PDF 2.0 KB", p.rowTexts()[0])
        // Only the prefix is checked for the calendar file, since its size depends on the ICS
        // text's length.
        assertTrue(p.rowTexts()[1].startsWith("checkup ICS "))
        assertEquals(R.drawable.ic_pdf, shadowOf(rows[0].findViewById<ImageView>(R.id.fileTypeIcon).drawable).createdFromResId)

        rows[0].performClick()
        val view = shadowOf(p.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("content://com.ixravio.healthelife_android.fileprovider/external_files/Download/lab-report.pdf", view.data.toString())
        rows[1].performClick()
        // Opening the calendar row again starts one intent per event, with the latest start first
        // as before.
        assertEquals("Lab visit", shadowOf(p.activity).nextStartedActivity.getStringExtra(CalendarContract.Events.TITLE))
        assertEquals("Annual checkup", shadowOf(p.activity).nextStartedActivity.getStringExtra(CalendarContract.Events.TITLE))
        // A calendar file removed since the list was shown.
        File(folder, "checkup.ics").delete()
        rows[1].performClick()
        assertEquals("This calendar file could not be read.", ShadowToast.getTextOfLatestToast())

        // Without an app for PDF files.
        shadowOf(p.app).checkActivities(true)
        rows[0].performClick()
        assertEquals("No app was found to open this file.", ShadowToast.getTextOfLatestToast())
    }

    /**
     * A null header value, such as a missing cookie, throws at v!! before any request is sent.
     */
    private fun get(url: String, headers: Map<String, String?>) =
        OkHttpClient().newCall(Request.Builder().url(url).apply { headers.forEach { (k, v) -> header(k, v!!) } }.build()).execute()
            .also { assertEquals(200, it.code) }

    companion object {
        /**
         * The first event sets every field the tests check. The second has only a start and a
         * summary. Lines are joined with CRLF and end with a final CRLF, as iCalendar lines do.
         */
        private val ICS = listOf(
            "BEGIN:VCALENDAR", "VERSION:2.0", "PRODID:-//Portal//EN",
            "BEGIN:VEVENT", "UID:1@portal", "DTSTAMP:20240301T120000Z", "DTSTART:20240312T103000Z", "DTEND:20240312T110000Z",
            "SUMMARY:Annual checkup", "DESCRIPTION:Bring your insurance card.", "LOCATION:Ixravio Community Clinic", "RRULE:FREQ=YEARLY", "END:VEVENT",
            "BEGIN:VEVENT", "UID:2@portal", "DTSTAMP:20240301T120000Z", "DTSTART:20240319T090000Z", "SUMMARY:Lab visit", "END:VEVENT",
            "END:VCALENDAR"
        ).joinToString("\r\n", postfix = "\r\n")
    }
}
