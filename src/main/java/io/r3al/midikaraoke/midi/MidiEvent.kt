/*
 * Records one meta event's track, absolute tick, type byte and payload.
 */
package io.r3al.midikaraoke.midi

class MidiEvent(val track: Int, val tick: Long, val meta: Int, val data: ByteArray)
