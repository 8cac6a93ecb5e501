package ir.ralvanex.app

import ir.ralvanex.app.data.Prefs
import ir.ralvanex.stub.StubServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardOpenOption.APPEND
import java.util.Properties

/** Starts the server stand-in in-process, points the JVM's proxy at it and saves it as the server. */
class StandIn(val version: Properties = Properties()) {
    private val notifications = Files.createTempFile("notifications", ".jsonl")
    private val server = StubServer(0, notifications, version)

    init {
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.port().toString())
        Prefs(RuntimeEnvironment.getApplication()).serverUrl = SERVER
    }

    /** Opens index.php as the WebView would and returns the session cookie that it sets. */
    fun login(): String = (URL("$SERVER/index.php").openConnection() as HttpURLConnection)
        .getHeaderField("Set-Cookie").substringBefore(';')

    fun addNotification(json: String) {
        Files.writeString(notifications, json + "\n", APPEND)
    }

    fun stop() = server.stop()

    companion object {
        const val SERVER = "http://demo.service.example"
    }
}

/** Runs the main looper until [done] holds, while the app's own threads do their work. */
fun awaitMain(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}
