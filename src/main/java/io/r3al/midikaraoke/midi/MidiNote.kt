/*
 * A note span with its track, channel, key, start tick and end tick.
 */
package io.r3al.midikaraoke.midi

class MidiNote(val track: Int, val channel: Int, val key: Int, val startTick: Long, val endTick: Long)
