package io.r3al.midikaraoke.midi

/**
 * One sung piece of a lyric line: its text and when it is sung, in milliseconds.
 */
data class Syllable(val text: String, val startMs: Double, val endMs: Double)
