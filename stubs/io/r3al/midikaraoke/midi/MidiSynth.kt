// Stand-in for the native SoundFont synthesizer, an audio renderer that is not rebuilt here. It
// plays no sound: it reads the MIDI file with the project's own MidiFile and TempoMap for its
// length and keeps the song clock that a real synth reports (advancing with SystemClock while
// playing, scaled by the tempo; pause, seek and the end of the song).
package io.r3al.midikaraoke.midi

import android.os.SystemClock
import java.io.File

class MidiSynth(@Suppress("UNUSED_PARAMETER") soundFontPath: String) {
    /** Length of the loaded song in song milliseconds; 0 with nothing loaded. */
    var lengthMs = 0.0
        private set
    private var baseMs = 0.0
    private var startedAt = -1L

    /** Speed in percent, 100 = as written. */
    var tempo = 100
        set(value) { baseMs = positionMs; if (startedAt >= 0) startedAt = SystemClock.uptimeMillis(); field = value }

    /** Semitones every note is moved by (only remembered: no sound is made). */
    var transpose = 0

    /** Channels kept silent, one bit a channel (only remembered: no sound is made). */
    var mutedChannels = 0

    val playing get() = startedAt >= 0

    /** Where the song is now, in song milliseconds, never past its end. */
    val positionMs: Double
        get() {
            val run = if (startedAt >= 0) (SystemClock.uptimeMillis() - startedAt) * tempo / 100.0 else 0.0
            return (baseMs + run).coerceAtMost(lengthMs)
        }

    val ended get() = lengthMs > 0 && positionMs >= lengthMs

    /** Loads a MIDI file, stopped at its start; false when it can't be read as MIDI. */
    fun load(path: String): Boolean {
        pause(); baseMs = 0.0; lengthMs = 0.0
        val midi = try { MidiFile.parse(File(path).readBytes()) } catch (e: Exception) { return false }
        val lastTick = maxOf(midi.lastTick, midi.notes.maxOfOrNull { it.endTick } ?: 0L)
        lengthMs = TempoMap(midi).at(lastTick)
        return lengthMs > 0
    }

    fun play() { if (startedAt < 0 && lengthMs > 0) startedAt = SystemClock.uptimeMillis() }

    fun pause() { baseMs = positionMs; startedAt = -1 }

    fun seek(ms: Double) {
        baseMs = ms.coerceIn(0.0, lengthMs)
        if (startedAt >= 0) startedAt = SystemClock.uptimeMillis()
    }

    fun release() { pause(); lengthMs = 0.0 }
}
