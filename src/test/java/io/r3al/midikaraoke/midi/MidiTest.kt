/*
 * Checks the MIDI layer on files built by Box.midi. TempoMap must turn ticks into milliseconds
 * across tempo changes. KaraokeSong.parse must turn lyric events into lines of timed syllables and
 * pick out the melody channel and its notes.
 */
package io.r3al.midikaraoke.midi

import io.r3al.midikaraoke.Box
import io.r3al.midikaraoke.Box.meta
import io.r3al.midikaraoke.Box.off
import io.r3al.midikaraoke.Box.on
import io.r3al.midikaraoke.Box.tempo
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Test

class MidiTest {
    @Test
    fun tempoMapFollowsTheTempoAtTickZeroAndAChangeMidFile() {
        // The assertions imply 480 ticks a quarter. At 1,000,000 µs a quarter, tick 480 is 1000
        // ms; from tick 960 at 250,000 µs, 480 more ticks add 250 ms, giving 2250.
        val midi = MidiFile.parse(Box.midi(listOf(tempo(0, 1_000_000), tempo(960, 250_000), on(0, 0, 60), off(480, 0, 60))))
        val map = TempoMap(midi)
        assertEquals(1000.0, map.at(480), 1e-9)   // 60 bpm from the start
        assertEquals(2000.0, map.at(960), 1e-9)
        assertEquals(2250.0, map.at(1440), 1e-9)  // 240 bpm after the change
        // With no tempo event, 500,000 µs a quarter applies, so 960 ticks are two quarters, 1000
        // ms.
        val plain = TempoMap(MidiFile.parse(Box.midi(listOf(on(0, 0, 60), off(960, 0, 60)))))
        assertEquals(1000.0, plain.at(960), 1e-9) // 120 bpm with no tempo event
    }

    @Test
    fun parseGroupsLyricsIntoLinesWithSyllableTimesAndMelodyNotes() {
        // Track one slows from 500,000 to 1,000,000 µs a quarter at tick 960. Track two holds the
        // lyrics on channel 0, where "\\" and "/" start a line and "\r" ends one; these markers
        // are cut from the syllable text. Track three is one long note on channel 3 with no
        // lyrics.
        val bytes = Box.midi(
            listOf(tempo(0, 500_000), tempo(960, 1_000_000)),
            listOf(meta(0, 3, "Melody"), meta(0, 5, "\\Hel"), on(0, 0, 60), meta(240, 5, "lo "), off(0, 0, 60),
                on(0, 0, 62), meta(720, 5, "World\r"), off(0, 0, 62), on(0, 0, 64), meta(240, 5, "/Bye"),
                off(0, 0, 64), on(0, 0, 65), off(240, 0, 65)),
            listOf(on(0, 3, 40), off(1440, 3, 40)),
        )
        val file = File(Files.createTempDirectory("midi").toFile(), "Hello - Singer.mid").apply { writeBytes(bytes) }
        val song = KaraokeSong.parse(file)
        assertEquals("Hello" to "Singer", song.title to song.artist)
        assertEquals(listOf("Hello World", "Bye"), song.lines.map { it.text })
        // Each syllable ends where the next starts. "lo " at tick 240 is 250 ms and "World" at
        // tick 960 is 1000 ms; "Bye" at tick 1200 adds 240 slower ticks for 1500 ms and ends with
        // the song at tick 1440, 2000 ms.
        assertEquals(listOf(Syllable("Hel", 0.0, 250.0), Syllable("lo ", 250.0, 1000.0), Syllable("World", 1000.0, 1500.0)),
            song.lines[0].syllables)
        assertEquals(listOf(Syllable("Bye", 1500.0, 2000.0)), song.lines[1].syllables)
        assertEquals(setOf(0), song.melodyChannels)
        // Channel 0 as one bit per channel gives 1.
        assertEquals(1, song.melodyMask)
        assertEquals(listOf(MelodyNote(0.0, 250.0, 60), MelodyNote(250.0, 1000.0, 62), MelodyNote(1000.0, 1500.0, 64),
            MelodyNote(1500.0, 2000.0, 65)), song.melodyNotes)
        assertEquals(2000.0, song.durationMs, 1e-9)
        assertEquals(2, KaraokeSong.lyricQuality(bytes))
    }
}
