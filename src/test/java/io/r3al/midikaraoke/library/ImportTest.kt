/*
 * Drives the library's import paths end to end inside a Robolectric MainActivity: a scan of
 * external storage, a download from a pasted link, and the RIFF unwrapping applied to stored
 * files. Helper builders make the input bytes in memory: lyric-less MIDI, text-event .kar, RIFF
 * RMID and zip archives. The tests then check the import state, the overlay texts and what
 * SongLibrary search finds afterwards. The two UI tests open the activity through start(), and
 * stop() tears down the activity and any local web server.
 */
package io.r3al.midikaraoke.library

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import com.sun.net.httpserver.HttpServer
import io.r3al.midikaraoke.Box
import io.r3al.midikaraoke.Box.meta
import io.r3al.midikaraoke.Box.off
import io.r3al.midikaraoke.Box.on
import io.r3al.midikaraoke.MainActivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class ImportTest {
    /**
     * Set by start() so that stop() can tear the activity down; it stays null in a test that never
     * opens one.
     */
    private var controller: ActivityController<MainActivity>? = null
    /**
     * Only the link test serves files; stop(0) shuts the server down without waiting for exchanges
     * in flight.
     */
    private var web: HttpServer? = null

    @After
    fun stop() {
        web?.stop(0)
        Box.stop(controller)
    }

    /**
     * Keeps the controller for teardown and calls Box.licensed(true) only after Box.start() has
     * returned the activity.
     */
    private fun start(): MainActivity = Box.start().also { controller = it }.get().also { Box.licensed(true) }

    /** .kar style: plain text events, one a syllable, and no lyric events. */
    private fun kar() = Box.midi(listOf(on(0, 0, 60)) + (1..9).map { meta(120, 1, "la$it ") } + off(0, 0, 60))

    /**
     * One note of 960 ticks and no text or lyric events, so an import should still add it but
     * count it as without lyrics.
     */
    private fun musicOnly() = Box.midi(listOf(on(0, 0, 60), off(960, 0, 60)))

    /** A RIFF RMID file: an odd-sized chunk first, then the MIDI data. */
    private fun rmid(midi: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        // Writes v as four little-endian bytes, the byte order RIFF sizes use.
        fun le(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte()))
        // The RIFF size covers everything after itself: 4 for the form type, 8 + 4 for the LIST
        // header and its padded body, 8 for the data header, then the MIDI bytes.
        out.write("RIFF".toByteArray()); le(4 + 8 + 4 + 8 + midi.size); out.write("RMID".toByteArray())
        // The LIST chunk declares 3 bytes but four are written, the last a pad byte, so a reader
        // must round odd chunk sizes up to even to find the data chunk.
        out.write("LIST".toByteArray()); le(3); out.write(byteArrayOf(1, 2, 3, 0))
        out.write("data".toByteArray()); le(midi.size); out.write(midi)
        return out.toByteArray()
    }

    /**
     * use closes the ZipOutputStream, which writes the archive's central directory, before
     * toByteArray reads the buffer.
     */
    private fun zip(vararg entries: Pair<String, ByteArray>) = ByteArrayOutputStream().also { bos ->
        ZipOutputStream(bos).use { z -> entries.forEach { (n, b) -> z.putNextEntry(ZipEntry(n)); z.write(b); z.closeEntry() } }
    }.toByteArray()

    /**
     * Eight candidates: six loose files plus the two songs inside Party.zip. Six are added, the
     * text file is unreadable and the reversed Bohemian Rhapsody name is a duplicate, so 6 + 1 + 1
     * = 8. Africa is among the six added but counts as without lyrics.
     */
    @Test
    fun importFromStorageCountsEachKindOfFileAndTheSongsAreFound() {
        val a = start()
        val usb = Files.createTempDirectory("usb").toFile()
        fun put(name: String, bytes: ByteArray) = File(usb, name).apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        put("Queen - Bohemian Rhapsody.mid", Box.song("Bohemian"))
        put("Queen - We Will Rock You.kar", kar())
        put("Party.zip", zip("Abba - Waterloo.mid" to Box.song("Waterloo"), "Abba - Mamma Mia.mid" to Box.song("Mamma")))
        put("Toto - Africa.mid", rmid(musicOnly()))
        put("Broken - Not Midi.mid", "just text, no MIDI here".toByteArray())
        put("Bohemian Rhapsody - Queen.mid", Box.song("Bohemian again"))
        put("012345 - Yesterday - Beatles.mid", Box.song("Yesterday"))
        // Points external storage at the temporary folder, so the import scans it.
        ShadowEnvironment.setExternalStorageDirectory(usb.toPath())
        // The library may already hold songs, so later checks compare against this count.
        val count = SongLibrary.count.value

        a.binding.importButton.performClick()
        // The first click only asks for READ_EXTERNAL_STORAGE; the test grants it and hands the
        // result to the activity itself.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(a).lastRequestedPermission.requestedPermissions[0])
        shadowOf(a.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        a.onRequestPermissionsResult(1, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Waits on SongLibrary.importState, not on the views, until it reports finished.
        Box.waitFor("the import") { SongLibrary.importState.value.finished }
        assertEquals(View.VISIBLE, a.binding.importOverlay.visibility)
        assertEquals("Import finished", a.binding.importTitle.text.toString())
        assertEquals("8 of 8 · 6 added · 0 already there · 1 unreadable · 1 without lyrics · 1 duplicates",
            a.binding.importDetail.text.toString())
        assertEquals(count + 6, SongLibrary.count.value)
        // The count uses grouping separators, so 1234 songs would read "📚 1,234 songs" in an
        // English locale.
        assertEquals("📚 %,d songs".format(count + 6), a.binding.libraryInfo.text.toString())
        a.binding.importDone.performClick()
        Box.idle()
        assertEquals(View.GONE, a.binding.importOverlay.visibility)

        // Words (prefixes, any order), numbers with and without leading zeros, artists.
        assertEquals("Bohemian Rhapsody", SongLibrary.search("bohem").single().title)
        assertEquals("We Will Rock You", SongLibrary.search("rock WILL").single().title)
        // The code is stored as written, with its leading zero, and is found with or without that
        // zero.
        assertEquals(listOf("012345"), SongLibrary.search("012345").map { it.id })
        assertEquals(listOf("012345"), SongLibrary.search("12345").map { it.id })
        assertEquals("Beatles", SongLibrary.byCode("12345")!!.artist)
        // Queen has 2 songs because the reversed Bohemian Rhapsody name was not added.
        val queen = SongLibrary.artists("que").single()
        assertEquals("Queen" to 2, queen.name to queen.songs)
        assertEquals(listOf("Bohemian Rhapsody", "We Will Rock You"), SongLibrary.songsByArtist(queen.key).map { it.title })
        assertEquals(true, SongLibrary.search("africa").single().musicOnly)
        // The library keeps the MIDI unwrapped from its RMID container, byte for byte.
        assertArrayEquals(musicOnly(), SongLibrary.file(SongLibrary.search("africa").single().id)!!.readBytes())

        // The same stick again: everything is already there, and the result clears itself.
        a.binding.importButton.performClick()
        Box.waitFor("the second import") { SongLibrary.importState.value.finished }
        // Every readable file, the earlier duplicate included, now matches a stored song, giving
        // 7; the text file is unreadable again.
        assertEquals("8 of 8 · 0 added · 7 already there · 1 unreadable · 0 without lyrics · 0 duplicates",
            a.binding.importDetail.text.toString())
        // With no click on Done, the overlay must be gone after Box.idle(20_000).
        Box.idle(20_000)
        assertEquals(View.GONE, a.binding.importOverlay.visibility)
    }

    /**
     * Sends links to the app's own HTTP endpoint, found through Box.port, with a local server
     * answering them; each failure must end with its own sentence.
     */
    @Test
    fun linkImportLandsSongsAndEndsEachFailureWithItsSentence() {
        val a = start()
        val port = Box.port(a)
        // Port 0 lets the system pick a free port, read back below from web.address.
        web = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            fun serve(path: String, body: ByteArray) = createContext(path) { ex ->
                ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) } }
            serve("/songs.zip", zip("Link Band - Link One.mid" to Box.song("L1"), "Link Band - Link Two.kar" to kar()))
            // The leading spaces check that a page is still recognised as HTML when the body does
            // not begin with the doctype.
            serve("/page", "  <!DOCTYPE html><html></html>".toByteArray())
            // A few bytes that are neither MIDI nor a zip.
            serve("/photo.jpg", byteArrayOf(-1, -40, -1, -32, 0, 16))
            // A 302 with length -1 sends no body; the import has to follow Location to /songs.zip.
            createContext("/moved") { ex -> ex.responseHeaders.add("Location", "/songs.zip"); ex.sendResponseHeaders(302, -1); ex.close() }
            start()
        }
        val base = "http://127.0.0.1:${web!!.address.port}"
        fun importLink(url: String): String {
            // Clears the previous result first, otherwise waitFor would see the last import's
            // finished state at once.
            SongLibrary.clearImportState()
            val (_, _, body) = Box.http(port, "/import-link", post = """{"url":"$url"}""")
            // A rejection comes straight back in the JSON reply; only an accepted link goes on to
            // be awaited.
            if (!String(body).contains("\"ok\":true")) return String(body)
            Box.waitFor(url) { SongLibrary.importState.value.finished }
            return SongLibrary.importState.value.message
        }
        assertEquals("""{"ok":false,"message":"Paste a link first."}""", importLink(" "))
        // A successful import leaves the message empty, and both the .mid and the .kar from the
        // zip are added.
        assertEquals("", importLink("$base/moved"))
        assertEquals(2, SongLibrary.importState.value.added)
        assertEquals("Link One", SongLibrary.search("link one").single().title)
        assertEquals("Import finished", a.binding.importTitle.text.toString())
        assertTrue(importLink("$base/page").startsWith("That link opens a web page, not a file."))
        assertEquals("That link isn't a song file or a .zip of songs.", importLink("$base/photo.jpg"))
        // No context serves /nothing, so the local HttpServer answers 404.
        assertEquals("The link answered with error 404.", importLink("$base/nothing"))
        assertEquals("That isn't a web link.", importLink("ftp://example.invalid/a.mid"))
        // No download is left behind, whether the import succeeded or failed.
        assertEquals(0, SongLibrary.downloadsDir.listFiles()?.size ?: 0)
    }

    @Test
    fun unwrapRmidLeavesOtherBytesAlone() {
        val midi = musicOnly()
        // Bytes 8 to 11 hold the RIFF form type; changing RMID to WAVE makes a RIFF file that must
        // come back unchanged, just as plain MIDI does.
        val riffWave = rmid(midi).also { "WAVE".toByteArray().copyInto(it, 8) }
        assertArrayEquals(riffWave, SongLibrary.unwrapRmid(riffWave))
        assertArrayEquals(midi, SongLibrary.unwrapRmid(midi))
    }
}
