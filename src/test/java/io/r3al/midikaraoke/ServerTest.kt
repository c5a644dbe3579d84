/*
 * Talks to the phone server that MainActivity starts, over HTTP with Box.http and over the
 * WebSocket with Box.Phone. It checks what reaches the queue, the saved lists and the TV screen.
 * Each test learns the port from the licence screen's address. Unlicensed, the server serves the
 * activation page and refuses other requests with 403. Licensed, each message the phone sends is
 * followed by a wait until its effect shows in QueueManager or PlaylistManager state.
 */
package io.r3al.midikaraoke

import android.graphics.BitmapFactory
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import io.r3al.midikaraoke.license.LicenseManager
import io.r3al.midikaraoke.lists.PlaylistManager
import io.r3al.midikaraoke.model.Song
import io.r3al.midikaraoke.queue.QueueManager
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** The phone remote, as MainActivity starts it. */
@RunWith(RobolectricTestRunner::class)
class ServerTest {
    private var controller: ActivityController<MainActivity>? = null
    /**
     * Closed in stop() before the activity is torn down; null in tests that open no socket.
     */
    private var phone: Box.Phone? = null

    @After
    fun stop() {
        phone?.close()
        Box.stop(controller)
    }

    /**
     * Songs go over the socket as JSON from Song's own serializer, so their fields match what the
     * app reads back.
     */
    private fun js(song: Song) = Json.encodeToString(Song.serializer(), song)

    /**
     * Starts the activity, keeps its controller for stop(), and returns the server's port.
     */
    private fun port(): Int = Box.port(Box.start().also { controller = it }.get())

    @Test
    fun unlicensedPhonesGetTheActivationPageAndWrongKeysAreRefused() {
        val port = port()
        // Both paths serve the activation page, recognised by its fetch to /activate.
        for (path in listOf("/", "/index.html")) {
            val (status, type, body) = Box.http(port, path)
            assertEquals(200, status)
            assertTrue(type.startsWith("text/html"))
            assertTrue(String(body).contains("fetch('/activate'"))
        }
        assertEquals("{\"deviceCode\":\"${LicenseManager.deviceCode}\",\"licensed\":false}",
            String(Box.http(port, "/activate-info").third))
        // The key is posted as the raw body; a wrong one is answered with ok false.
        assertEquals("{\"ok\":false}", String(Box.http(port, "/activate", post = "bm90IGEga2V5").third))
        // Until licensed, requests beyond activation are refused with 403, GET and POST alike.
        assertEquals(403, Box.http(port, "/search?q=a").first)
        assertEquals(403, Box.http(port, "/import-link", post = "{\"url\":\"http://localhost/\"}").first)
        assertEquals(false, LicenseManager.licensed.value)
    }

    @Test
    fun licensedPhonesGetTheRemotePage() {
        val port = port()
        Box.licensed(true)
        val (status, type, body) = Box.http(port, "/")
        assertEquals(200, status)
        assertTrue(type.startsWith("text/html"))
        assertTrue(String(body).contains("<title>MIDI Karaoke remote</title>"))
        // Once licensed, unknown paths get 404.
        assertEquals(404, Box.http(port, "/nothing.js").first)
    }

    @Test
    fun qrAnswersAPngThatDecodesToItsData() {
        val port = port()
        // The data holds ?, & and =, so it is URL-encoded into the data parameter and must decode
        // back whole.
        val data = "http://192.0.2.7:8081/?a=1&b=two"
        val (status, type, body) = Box.http(port, "/qr?data=" + URLEncoder.encode(data, "UTF-8"))
        assertEquals(200 to "image/png", status to type)
        // The PNG is decoded back to ARGB pixels, which RGBLuminanceSource takes as zxing's input
        // for the reader.
        val bitmap = BitmapFactory.decodeByteArray(body, 0, body.size)
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        assertEquals(data, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)
    }

    @Test
    fun queueMessagesEditTheQueueAndControlsReachTheTv() {
        val port = port()
        val tv = controller!!.get()
        val (a, b) = Box.addSongs("Queue One", "Queue Two")
        // The phone connects while the box is still unlicensed; the licence is turned on before
        // any message is sent.
        phone = Box.Phone(port)
        Box.licensed(true)
        // The server handles messages off the test thread, so each send waits until its effect
        // shows. The JSON itself labels the wait if it times out.
        fun send(json: String, done: () -> Boolean) { phone!!.send(json); Box.waitFor(json, done = done) }
        val state = { QueueManager.state.value }
        // The first add into an empty queue plays at once, and the phone's addedBy is kept.
        send("""{"type":"add","song":${js(a.copy(addedBy = "Ann"))}}""") { state().nowPlaying?.id == a.id }
        assertEquals("Ann", state().nowPlaying!!.addedBy)
        send("""{"type":"add","song":${js(b)}}""") { state().upNext.size == 1 }
        // Removal goes by queueId, the queue entry's own id, not the song id.
        send("""{"type":"remove","queueId":"${state().upNext[0].queueId}"}""") { state().upNext.isEmpty() }
        send("""{"type":"key","delta":1}""") { state().key == 1 }
        // One tempo step down from 100 gives 95.
        send("""{"type":"tempo","delta":-1}""") { state().tempo == 95 }
        send("""{"type":"melody"}""") { !state().melody }
        send("""{"type":"background"}""") { state().background == "orbs" }
        send("""{"type":"pause"}""") { state().paused }
        send("""{"type":"play"}""") { !state().paused }
        // Each round idles 500 ms until the song is more than 1000 ms in, so restart has something
        // to undo.
        Box.waitFor("the song to play on") { Box.idle(500); tv.updateProgress(); tv.binding.lyricView.positionMs > 1000 }
        send("""{"type":"restart"}""") { tv.updateProgress(); tv.binding.lyricView.positionMs < 100 }
        send("""{"type":"add","song":${js(b)}}""") { state().upNext.size == 1 }
        // Skip plays the up-next song and empties upNext.
        send("""{"type":"skip"}""") { state().nowPlaying?.id == b.id && state().upNext.isEmpty() }
        send("""{"type":"stop"}""") { state().nowPlaying == null }
        send("""{"type":"add","song":${js(a)}}""") { state().nowPlaying != null }
        send("""{"type":"clear"}""") { state().nowPlaying == null }
        // The phone receives state frames along the way, and at least one names the first song.
        assertTrue(phone!!.received.any { it.contains("\"type\":\"state\"") && it.contains("Queue One") })
    }

    @Test
    fun listMessagesManageSavedLists() {
        val port = port()
        Box.licensed(true)
        val (a, b) = Box.addSongs("List One", "List Two")
        phone = Box.Phone(port)
        fun send(json: String, done: () -> Boolean) { phone!!.send(json); Box.waitFor(json, done = done) }
        val list = { PlaylistManager.state.value.lists.find { it.name == "Party Mix" } }
        // The name is sent with padding and a doubled space and must be stored as Party Mix. The
        // song's addedBy and queueId are cleared on saving, as the next assertion shows.
        send("""{"type":"list_create","name":"  Party   Mix ","song":${js(a.copy(addedBy = "Ann", queueId = "q9"))}}""") { list() != null }
        val id = list()!!.id
        assertEquals(listOf(a.copy(addedBy = "", queueId = "")), list()!!.songs)
        send("""{"type":"list_add","listId":"$id","song":${js(b)}}""") { list()?.songs?.size == 2 }
        send("""{"type":"list_remove","listId":"$id","songId":"${a.id}"}""") { list()?.songs?.size == 1 }
        send("""{"type":"list_play","listId":"$id"}""") { QueueManager.state.value.nowPlaying?.id == b.id }
        // After renaming to Later, a lookup by the old name finds nothing.
        send("""{"type":"list_rename","listId":"$id","name":"Later"}""") { list() == null }
        send("""{"type":"list_delete","listId":"$id"}""") { PlaylistManager.get(id) == null }
        // The phone also receives lists frames, and one of them still carried the old name.
        assertTrue(phone!!.received.any { it.contains("\"type\":\"lists\"") && it.contains("Party Mix") })
    }
}
