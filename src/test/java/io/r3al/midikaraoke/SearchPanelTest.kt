/*
 * Works the search panel through its on-screen keyboard and buttons: typing, searching, queueing a
 * result row, artist rows, reserving a song by its number, saved lists and the QR panel. Keys are
 * pressed by their shown label through Box.click, which idles the looper after each press.
 * Searches that finish off the main thread are awaited with Box.waitFor on the status text. One
 * test stops and restarts the activity to see the keyboard's mode and size come back.
 */
package io.r3al.midikaraoke

import android.view.View
import android.widget.TextView
import io.r3al.midikaraoke.lists.PlaylistManager
import io.r3al.midikaraoke.queue.QueueManager
import io.r3al.midikaraoke.ui.OnScreenKeyboard
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class SearchPanelTest {
    private var controller: ActivityController<MainActivity>? = null

    private fun start(): MainActivity = Box.start().also { controller = it }.get().also { Box.licensed(true) }

    @After
    fun stop() = Box.stop(controller)

    private fun MainActivity.status() = binding.searchStatus.text.toString()

    @Test
    fun typingOnTheKeyboardFindsSongsAndArtistsAndARowQueuesTheSong() {
        val a = start()
        val (alpha) = Box.addSongs("Kbd Alpha", "Kbd Beta")
        a.binding.idleSearchButton.performClick()
        Box.idle()
        assertEquals(View.VISIBLE, a.binding.searchPanel.visibility)
        // The panel opens with focus on the key labelled 1.
        assertEquals("1", (a.binding.keyboard.findFocus() as TextView).text.toString())
        // The keys type lower case, and ⌫ removes the final p, leaving "kbd al".
        for (key in listOf("K", "B", "D", "SPACE", "A", "L", "P", "⌫")) Box.click(a.binding.keyboard, key)
        assertEquals("kbd al", a.binding.searchInput.text.toString())
        Box.click(a.binding.keyboard, "🔍")
        // The status must match exactly, curly quotes and all.
        Box.waitFor("results") { a.status() == "1 songs match “kbd al”." }
        // A row picked into an empty queue plays at once, so it becomes nowPlaying.
        Box.click(a.binding.searchResults, "Kbd Alpha – Box Singer")
        assertEquals(alpha.id, QueueManager.state.value.nowPlaying?.id)
        assertEquals("Queued: Kbd Alpha", a.status())

        // CLR empties the input; the text is then set directly and searched with the panel's own
        // button.
        Box.click(a.binding.keyboard, "CLR")
        a.binding.searchInput.setText("qqqzzz")
        a.binding.searchButton.performClick()
        Box.waitFor("no results") { a.status() == "No songs match “qqqzzz”." }
        a.binding.searchInput.setText("box sing")
        a.binding.searchButton.performClick()
        Box.waitFor("the artist row") { a.binding.searchResults.childCount > 0 }
        // Searching the artist's name gives a row marked 👤. Picking it lists that artist's songs,
        // including Kbd Beta, which the first search never showed.
        Box.click(a.binding.searchResults, "👤 Box Singer")
        Box.waitFor("the artist's songs") { a.status().endsWith("songs by Box Singer") }
        assertTrue(Box.byText(a.binding.searchResults, "Kbd Beta – Box Singer") != null)
    }

    @Test
    fun reserveQueuesTheSongOfTheTypedNumber() {
        val a = start()
        val (song) = Box.addSongs("Reserve Me")
        a.binding.idleSearchButton.performClick()
        // 123 switches the keyboard to digits, and reserving with nothing typed is refused.
        Box.click(a.binding.keyboard, "123")
        Box.click(a.binding.keyboard, "✓ Reserve")
        assertEquals("Type a song number first.", a.status())
        for (digit in "999") Box.click(a.binding.keyboard, "$digit")
        Box.click(a.binding.keyboard, "✓ Reserve")
        Box.waitFor("the refusal") { a.status() == "No song has the number 999." }
        Box.click(a.binding.keyboard, "CLR")
        // Song numbers carry leading zeros, but typing the number without them must still find the
        // song. The status then echoes the full id.
        for (digit in song.id.trimStart('0')) Box.click(a.binding.keyboard, "$digit")
        Box.click(a.binding.keyboard, "✓ Reserve")
        Box.waitFor("the reservation") { a.status() == "Reserved ${song.id}: Reserve Me" }
        assertEquals(song.id, QueueManager.state.value.nowPlaying?.id)
        // A successful reservation clears the input.
        assertEquals("", a.binding.searchInput.text.toString())
    }

    @Test
    fun keyboardModeAndSizeSurviveARestart() {
        var a = start()
        a.binding.idleSearchButton.performClick()
        Box.click(a.binding.keyboard, "123")
        // The toggle moves to large keys, so its label now offers smaller ones.
        a.binding.keyboardSizeToggle.performClick()
        assertEquals("Smaller keys", a.binding.keyboardSizeToggle.text.toString())
        // A second activity is started in the same run and must come back in NUMBERS mode with
        // LARGE keys.
        Box.stop(controller)
        a = start()
        assertEquals(OnScreenKeyboard.Mode.NUMBERS, a.keyboard.mode)
        assertEquals(OnScreenKeyboard.Size.LARGE, a.keyboard.size)
        assertEquals("Smaller keys", a.binding.keyboardSizeToggle.text.toString())
    }

    @Test
    fun listsViewPlaysAListAndTheQrPanelHidesItself() {
        val a = start()
        val (one, two) = Box.addSongs("Saved One", "Saved Two")
        a.binding.idleSearchButton.performClick()
        a.binding.listsButton.performClick()
        // The list is created while the lists view is open; Box.idle then lets the view show its
        // row with the song count.
        val id = PlaylistManager.create("TV List", one)!!
        PlaylistManager.add(id, two)
        Box.idle()
        Box.click(a.binding.searchResults, "☰ TV List · 2 songs")
        assertEquals("Playing TV List: 2 songs queued", a.status())
        // Playing a list puts its first song in nowPlaying and the rest in upNext, in list order.
        assertEquals(listOf(one.id, two.id), QueueManager.state.value.let { listOf(it.nowPlaying!!.id) + it.upNext.map { s -> s.id } })
        // Deleted here so the saved list doesn't stay behind for later tests.
        PlaylistManager.delete(id)

        a.binding.qrButton.performClick()
        assertEquals(View.VISIBLE, a.binding.qrPanel.visibility)
        assertEquals("http://localhost:${Box.port(a)}/", a.binding.qrPanelUrl.text.toString().replace(Regex("//[^:]+:"), "//localhost:"))
        // The QR panel hides itself within 60 s.
        Box.idle(60_000)
        assertEquals(View.GONE, a.binding.qrPanel.visibility)
    }
}
