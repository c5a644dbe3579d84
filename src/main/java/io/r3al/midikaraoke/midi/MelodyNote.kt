package io.r3al.midikaraoke.midi

/**
 * A melody note: its start and end time in milliseconds and its MIDI key.
 */
data class MelodyNote(val startMs: Double, val endMs: Double, val key: Int)
