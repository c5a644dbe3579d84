/*
 * Plays generated songs through MainActivity and checks how the synth, the overlays and the queue
 * move. Box.idle pushes the main looper's clock forward instead of waiting in real time. Each song
 * is Box.song's 4 s tune, so fixed idles carry it to its end, through the score overlay (gone
 * within 7 s) and the 10 s countdown to the next queued song. The private synth field is read by
 * reflection to compare the screen with what is actually playing.
 */
package io.r3al.midikaraoke

import android.view.View
import io.r3al.midikaraoke.midi.MidiSynth
import io.r3al.midikaraoke.queue.QueueManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private var controller: ActivityController<MainActivity>? = null

    @After
    fun stop() = Box.stop(controller)

    private fun start(): MainActivity = Box.start().also { controller = it }.get().also { Box.licensed(true) }

    /** The synth the activity plays through (the test's own look inside). */
    private fun MainActivity.synth() =
        MainActivity::class.java.getDeclaredField("synth").apply { isAccessible = true }.get(this) as MidiSynth

    /**
     * Three things must all hold: the title line shows the song, loading is hidden and the synth
     * reports playing. runCatching turns a synth that can't be read yet into false instead of an
     * error.
     */
    private fun MainActivity.waitUntilPlaying(title: String) = Box.waitFor("$title to play") {
        binding.songInfo.text.startsWith(title) && binding.loadingOverlay.visibility == View.GONE &&
            runCatching { synth().playing }.getOrDefault(false)
    }

    @Test
    fun aSongPlaysToItsEndThenScoreAndCountdownLeadToTheNextAndTheLastToTheIdleScreen() {
        val a = start()
        val (one, two) = Box.addSongs("Stage One", "Stage Two")
        QueueManager.add(one)
        QueueManager.add(two)
        Box.idle()
        assertEquals(View.GONE, a.binding.idleOverlay.visibility)
        assertEquals("Up next: Stage Two", a.binding.queueTicker.text.toString())
        a.waitUntilPlaying("Stage One")
        // The start position is read from the synth once it plays. The 1000 ms idle should then
        // move the lyric view exactly that far, with no delta allowed, after updateProgress copies
        // it over.
        val start = a.synth().positionMs
        Box.idle(1000)
        a.updateProgress()
        assertEquals(start + 1000, a.binding.lyricView.positionMs, 0.0)
        assertEquals("0:01 / 0:04", a.binding.timeLabel.text.toString())
        // Progress is the position over 4, so the 4000 ms song spans 0 to 1000; a start of 0 plus
        // 1000 ms gives 250.
        assertEquals(((start + 1000) / 4).toInt(), a.binding.progressBar.progress)
        assertEquals("Hello ", a.binding.lyricView.song!!.lines[0].text)

        // 3500 ms more takes the song past its 4 s end.
        Box.idle(3500)
        assertEquals(View.VISIBLE, a.binding.scoreOverlay.visibility)
        // The score is only checked to fall within 70 to 100, not for an exact value.
        assertTrue(a.binding.scoreValue.text.toString().toInt() in 70..100)
        assertTrue(a.binding.scoreMessage.text.isNotEmpty())
        Box.idle(7000)
        assertEquals(View.GONE, a.binding.scoreOverlay.visibility)
        assertEquals(View.VISIBLE, a.binding.countdownOverlay.visibility)
        assertEquals("10", a.binding.countdownSeconds.text.toString())
        assertEquals("Next: Stage Two", a.binding.countdownNext.text.toString())
        Box.idle(10_000)
        assertEquals(View.GONE, a.binding.countdownOverlay.visibility)
        assertEquals(two.id, QueueManager.state.value.nowPlaying?.id)
        a.waitUntilPlaying("Stage Two")

        // 4500 ms covers the second song and 7000 ms the score. With nothing queued after it, no
        // countdown follows and the queue empties.
        Box.idle(4500 + 7000)
        assertEquals(null, QueueManager.state.value.nowPlaying)
        assertEquals(View.VISIBLE, a.binding.idleOverlay.visibility)
    }

    @Test
    fun controlBarButtonsActOnTheSynthAndTheScreen() {
        val a = start()
        val (one, two) = Box.addSongs("Control One", "Control Two")
        QueueManager.add(one)
        QueueManager.add(two)
        a.waitUntilPlaying("Control One")
        val synth = a.synth()

        a.binding.tempoUpButton.performClick()
        a.binding.keyUpButton.performClick()
        a.binding.keyUpButton.performClick()
        a.binding.keyDownButton.performClick()
        a.binding.melodyButton.performClick()
        Box.idle()
        // One tempo step takes 100 to 105. The key goes +1, +1, −1, ending at +1.
        assertEquals("Control One – Box Singer · Key +1 · Tempo 105%", a.binding.songInfo.text.toString())
        assertEquals(105 to 1, synth.tempo to synth.transpose)
        // Box.song plays its melody on channel 0.
        assertEquals(1, synth.mutedChannels)  // the melody channel
        assertEquals("Melody off", a.binding.melodyButton.text.toString())
        val start = synth.positionMs
        Box.idle(1000)
        a.updateProgress()
        assertTrue(a.binding.lyricView.positionMs - start in 1050.0..1090.0)  // 1 s at 105 %, give or take a frame
        a.binding.tempoDownButton.performClick()
        a.binding.tempoDownButton.performClick()
        Box.idle()
        // Two steps down from 105 land on 95, so each step is 5 points either way.
        assertEquals(95, synth.tempo)

        a.binding.playPauseButton.performClick()
        Box.idle(1000)
        // Pausing both sets the queue's paused flag and stops the synth.
        assertEquals(true to false, QueueManager.state.value.paused to synth.playing)
        val held = a.binding.lyricView.positionMs
        Box.idle(1000)
        // A paused song must not move at all, so the comparison allows no delta.
        assertEquals(held, a.binding.lyricView.positionMs, 0.0)
        a.binding.playPauseButton.performClick()
        Box.idle(500)
        assertTrue(a.binding.lyricView.positionMs > held)

        QueueManager.control(QueueManager.Control.RESTART)
        Box.idle()
        // RESTART puts the position back near zero; 50 ms leaves room for the frame run by idle().
        assertTrue(a.binding.lyricView.positionMs < 50)
        assertEquals("0:00 / 0:04", a.binding.timeLabel.text.toString())

        // Three presses should walk through three modes. The set check lets them come in any
        // order, and each press checks that scenery shows the bgv view and every other mode shows
        // the orb view.
        val seen = (1..3).map {
            a.binding.backgroundButton.performClick()
            Box.idle()
            val scenery = QueueManager.state.value.background == "scenery"
            assertEquals(scenery to !scenery, a.binding.bgvView.isShown to a.binding.orbView.isShown)
            a.binding.backgroundButton.text.toString()
        }
        assertEquals(setOf("Auto", "Orbs", "Scenery"), seen.toSet())

        a.binding.nextButton.performClick()
        Box.idle()
        assertEquals(two.id, QueueManager.state.value.nowPlaying?.id)
        a.waitUntilPlaying("Control Two")
        // Moving to the next song resets tempo to 100 and key to 0.
        assertEquals(100 to 0, synth.tempo to synth.transpose)
        QueueManager.control(QueueManager.Control.STOP)
        Box.idle()
        assertEquals(View.VISIBLE, a.binding.idleOverlay.visibility)
        // STOP empties the queue, which brings back the idle screen and halts the synth.
        assertEquals(false, synth.playing)
    }
}
