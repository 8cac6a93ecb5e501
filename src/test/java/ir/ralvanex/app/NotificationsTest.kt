/*
 * Tests NotificationPoller and NotificationScheduler against StandIn's local server. It covers
 * copying the WebView session into Prefs, posting each new notification once on the right channel
 * with a tap intent, and keeping the rotated session cookie. It also covers capping the seen ids,
 * the alarm and job scheduling, and how HTTP status codes map to the poller's result.
 * notification() appends JSON lines, and the server reads them anew on each request. Posted
 * notifications are read from the notification manager's shadow, so counts add up across polls
 * within a test.
 */
package ir.ralvanex.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.webkit.CookieManager
import com.sun.net.httpserver.HttpServer
import ir.ralvanex.app.data.Prefs
import ir.ralvanex.app.notify.NotificationPoller
import ir.ralvanex.app.notify.NotificationScheduler
import ir.ralvanex.app.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val standIn = StandIn()
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)
    /**
     * A getter, so each read returns the shadow's current list.
     */
    private val posted: List<Notification>
        get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @After
    fun stop() = standIn.stop()

    /**
     * Every field is derived from the arguments: for example, (7, grade, grades.php) gives title
     * T7 and message M7.
     */
    private fun notification(id: Int, type: String, url: String) =
        standIn.addNotification("""{"id":$id,"title":"T$id","message":"M$id","type":"$type","url":"$url"}""")

    @Test
    fun sessionCaptureKeepsTheWebViewsCookie() {
        val session = standIn.login()
        CookieManager.getInstance().setCookie(StandIn.SERVER, session)
        // The cookie set for the server in CookieManager ends up unchanged in Prefs.sessionCookie.
        NotificationPoller.saveCookiesFromWebView(app)
        assertEquals(session, prefs.sessionCookie)
    }

    @Test
    fun pollShowsEachNewNotificationOnceWithTheRotatedSession() {
        notification(7, "grade", "grades.php")
        notification(8, "chat", "/chat.php?id=3")
        val session = standIn.login()
        // The extra theme cookie checks that only the session part is replaced when the server
        // rotates it.
        prefs.sessionCookie = "$session; theme=dark"
        assertTrue(NotificationPoller.poll(app))
        assertEquals(2, posted.size)
        // Type chat goes to CHANNEL_CHAT, while the grade notification goes to CHANNEL_GENERAL.
        val chat = posted.single { it.channelId == RalvanexApp.CHANNEL_CHAT }
        assertEquals("T8", chat.extras.getString(Notification.EXTRA_TITLE))
        // The tap intent opens MainActivity with the notification's url in EXTRA_OPEN_PATH,
        // unchanged.
        val tap = shadowOf(chat.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals("/chat.php?id=3", tap.getStringExtra(MainActivity.EXTRA_OPEN_PATH))
        assertEquals(RalvanexApp.CHANNEL_GENERAL, posted.single { it !== chat }.channelId)
        val rotated = prefs.sessionCookie
        // The server issues a new id on each notifications call, and the saved cookie takes the
        // new id while theme=dark stays.
        assertTrue(rotated, rotated.matches(Regex("MADRASAYAR_SID=\\w+; theme=dark")))
        assertNotEquals("$session; theme=dark", rotated)

        notification(9, "notice", "index.php")
        // Ids 7 and 8 are already seen, so this poll adds only 9, bringing the total from 2 to 3.
        assertTrue(NotificationPoller.poll(app))
        assertEquals(3, posted.size)
        assertEquals(setOf("7", "8", "9"), prefs.lastNotifIds)

        // An id the server never issued gets a 401. poll still returns true, posts nothing, and
        // leaves the cookie and the seen ids as they were.
        prefs.sessionCookie = "MADRASAYAR_SID=ended"
        notification(10, "notice", "index.php")
        assertTrue(NotificationPoller.poll(app))
        assertEquals(3, posted.size)
        assertEquals("MADRASAYAR_SID=ended", prefs.sessionCookie)
        assertEquals(setOf("7", "8", "9"), prefs.lastNotifIds)
    }

    @Test
    fun backgroundPollingRunsOnTheAlarmAndStopsWithoutAServer() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val jobs = app.getSystemService(JobScheduler::class.java)!!
        // Schedules a periodic job and an alarm together.
        NotificationScheduler.ensureScheduled(app)
        // 15 * 60 * 1000 gives a 900000 ms job interval.
        assertEquals(15 * 60 * 1000L, jobs.allPendingJobs.single().intervalMillis)
        val alarm = alarms.peekNextScheduledAlarm()!!

        notification(5, "chat", "chat.php")
        prefs.sessionCookie = standIn.login()
        alarms.fireAlarm(alarm)
        // awaitMain keeps idling the main looper until the notification is posted and an alarm is
        // set again.
        awaitMain { posted.size == 1 && alarms.peekNextScheduledAlarm() != null }

        prefs.notificationsEnabled = false
        // With notifications off, ensureScheduled removes both the alarm and the job.
        NotificationScheduler.ensureScheduled(app)
        assertNull(alarms.peekNextScheduledAlarm())
        assertTrue(jobs.allPendingJobs.isEmpty())
        prefs.notificationsEnabled = true
        NotificationScheduler.ensureScheduled(app)
        // With notifications back on but no saved server, ensureScheduled also leaves nothing
        // scheduled.
        prefs.clearServer()
        NotificationScheduler.ensureScheduled(app)
        assertNull(alarms.peekNextScheduledAlarm())
        assertTrue(jobs.allPendingJobs.isEmpty())
    }

    @Test
    fun pollRules() {
        // Starts with 250 seen ids. After one poll adds 999, the set is trimmed to 200 and still
        // holds 999.
        prefs.lastNotifIds = (1..250).map { "$it" }.toSet()
        notification(999, "notice", "index.php")
        prefs.sessionCookie = standIn.login()
        assertTrue(NotificationPoller.poll(app))
        assertEquals(200, prefs.lastNotifIds.size)
        assertTrue("999" in prefs.lastNotifIds)

        var code = 0
        // A second server on a free loopback port answers every request with the status in code
        // and no body, since -1 means no content length.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { it.sendResponseHeaders(code, -1); it.close() }
        server.start()
        // Moving the proxy port sends the poller's requests to this server instead of StandIn's.
        System.setProperty("http.proxyPort", server.address.port.toString())
        // 301, 302, 401 and 403 make poll return true, while 404 and 500 make it return false.
        for ((answer, handled) in listOf(301 to true, 302 to true, 401 to true, 403 to true, 404 to false, 500 to false)) {
            code = answer
            assertEquals("$answer", handled, NotificationPoller.poll(app))
        }
        server.stop(0)
    }
}
