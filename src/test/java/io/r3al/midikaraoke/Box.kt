package io.r3al.midikaraoke

import android.app.Instrumentation
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import io.r3al.midikaraoke.library.SongLibrary
import io.r3al.midikaraoke.license.LicenseManager
import io.r3al.midikaraoke.model.Song
import io.r3al.midikaraoke.queue.QueueManager
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.time.Duration
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** What the tests share: the licence flag set the way only tests may, waiting, and MIDI files. */
object Box {
    /** Sets LicenseManager's flag by reflection; nothing outside the tests does this. */
    @Suppress("UNCHECKED_CAST")
    fun licensed(on: Boolean) {
        val field = LicenseManager::class.java.getDeclaredField("_licensed").apply { isAccessible = true }
        (field.get(LicenseManager) as MutableStateFlow<Boolean>).value = on
        idle()
    }

    /** Starts MainActivity as the host does, unlicensed, with an empty queue and the library open. */
    fun start(): ActivityController<MainActivity> {
        licensed(false)
        QueueManager.clear()
        val controller = launch()
        waitFor("the library") { runCatching { SongLibrary.random(1) }.isSuccess }
        SongLibrary.clearImportState()
        idle()
        return controller
    }

    /** MainActivity started as on a TV, which has no touch screen. */
    fun launch(): ActivityController<MainActivity> {
        // The registry is reached by name: its jar is on the run's class path only.
        (Class.forName("androidx.test.platform.app.InstrumentationRegistry").getMethod("getInstrumentation")
            .invoke(null) as Instrumentation).setInTouchMode(false)
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    fun stop(controller: ActivityController<MainActivity>?) {
        controller?.pause()?.stop()?.destroy()
        licensed(false)
        QueueManager.clear()
    }

    /** The phone server's port, from the address the licence screen shows. */
    fun port(a: MainActivity) = Regex(":(\\d+)/").find(a.binding.licenseUrl.text)!!.groupValues[1].toInt()

    /** Status, content type and body of a request to the box's server. */
    fun http(port: Int, path: String, post: String? = null): Triple<Int, String, ByteArray> {
        val c = URL("http://localhost:$port$path").openConnection() as HttpURLConnection
        if (post != null) { c.requestMethod = "POST"; c.doOutput = true; c.outputStream.use { it.write(post.toByteArray()) } }
        val body = (if (c.responseCode < 400) c.inputStream else c.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
        return Triple(c.responseCode, c.contentType.orEmpty(), body)
    }

    /** A phone on the WebSocket: what it sends, and every text frame it gets. */
    class Phone(port: Int) : WebSocket.Listener {
        val received = LinkedBlockingQueue<String>()
        private val part = StringBuilder()
        private val ws = HttpClient.newHttpClient().newWebSocketBuilder()
            .buildAsync(URI("ws://localhost:$port/ws"), this).join()

        override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
            part.append(data)
            if (last) { received.add(part.toString()); part.setLength(0) }
            webSocket.request(1)
            return null
        }

        fun send(json: String) { ws.sendText(json, true).join() }
        fun close() { ws.abort() }
    }

    /** Imports songs made by [song] as "Box Singer - TITLE.mid" and returns them from the library. */
    fun addSongs(vararg titles: String): List<Song> {
        SongLibrary.import(titles.map { t ->
            val bytes = song(t)
            SongLibrary.Source("Box Singer - $t.mid", bytes.size.toLong(), "/box", "box") { bytes.inputStream() }
        })
        return titles.map { t -> SongLibrary.search(t).first { it.title == t } }
    }

    /** Runs what the main looper has due, moving its clock on by [ms]. */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Idles the main looper until [done] holds, while background threads work. */
    fun waitFor(what: String, seconds: Int = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    /** A MIDI event: delta ticks and its bytes. */
    class Ev(val delta: Int, vararg val bytes: Int)

    fun tempo(delta: Int, usPerQuarter: Int) =
        Ev(delta, 0xFF, 0x51, 3, usPerQuarter shr 16, (usPerQuarter shr 8) and 0xFF, usPerQuarter and 0xFF)
    fun meta(delta: Int, type: Int, text: String) = text.toByteArray(Charsets.ISO_8859_1).let { b ->
        Ev(delta, 0xFF, type, b.size, *b.map { it.toInt() and 0xFF }.toIntArray()) }
    fun on(delta: Int, ch: Int, key: Int) = Ev(delta, 0x90 or ch, key, 100)
    fun off(delta: Int, ch: Int, key: Int) = Ev(delta, 0x80 or ch, key, 0)

    /** A Standard MIDI File with one track per list, each closed by an end-of-track event. */
    fun midi(vararg tracks: List<Ev>, division: Int = 480): ByteArray {
        val out = ByteArrayOutputStream()
        fun u32(v: Int) = out.write(byteArrayOf((v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte()))
        out.write("MThd".toByteArray()); u32(6)
        out.write(byteArrayOf(0, 1, 0, tracks.size.toByte(), (division shr 8).toByte(), division.toByte()))
        for (t in tracks) {
            val body = ByteArrayOutputStream()
            for (e in t + Ev(0, 0xFF, 0x2F, 0)) {
                var d = e.delta; val vlq = ArrayList<Int>()
                do { vlq.add(0, d and 0x7F); d = d shr 7 } while (d > 0)
                vlq.forEachIndexed { i, b -> body.write(if (i < vlq.lastIndex) b or 0x80 else b) }
                e.bytes.forEach { body.write(it) }
            }
            out.write("MTrk".toByteArray()); u32(body.size()); out.write(body.toByteArray())
        }
        return out.toByteArray()
    }

    /** [root] and every view below it. */
    fun views(root: View): Sequence<View> = sequenceOf(root) +
        (if (root is ViewGroup) (0 until root.childCount).asSequence().flatMap { views(root.getChildAt(it)) } else emptySequence())

    /** The shown text view (not a text field) whose text is [text], else the first whose text holds it. */
    fun byText(root: View, text: String): TextView? {
        val shown = views(root).filterIsInstance<TextView>().filter { it.isShown && it !is EditText }.toList()
        return shown.firstOrNull { it.text.toString().trim() == text } ?: shown.firstOrNull { it.text.contains(text) }
    }

    fun click(root: View, text: String) {
        (byText(root, text) ?: throw AssertionError("nothing shows \"$text\"")).performClick()
        idle()
    }

    /** A 4 s song: lyric events with line breaks over a melody track and 120 bpm. */
    fun song(title: String = "Song"): ByteArray = midi(
        listOf(meta(0, 3, title)),
        listOf(meta(0, 3, "Melody"), meta(0, 5, "\\Hel"), on(0, 0, 60), meta(240, 5, "lo "), off(0, 0, 60),
            on(0, 0, 62), meta(240, 5, "/World"), off(0, 0, 62), on(0, 0, 64), off(3360, 0, 64)),
    )
}
