/*
 * Parses a Standard MIDI File byte array into the meta events, paired notes, track names and final
 * tick that MidiFile exposes. parse checks the header, then walks the chunks in order, numbering
 * each MTrk chunk as a track and skipping other chunks. Inside a track it reads delta times and
 * events with running status, and matches note-ons to later note-offs through a map of open notes.
 * Every declared length is clamped to the array or chunk end, so a truncated file yields fewer
 * results instead of reading past the end.
 */
package io.r3al.midikaraoke.midi

/**
 * Minimal Standard-MIDI-File parser — enough to extract note-on/off events (per track),
 * the meta events and the track names.
 */
class MidiFile(
    val division: Int,
    val events: List<MidiEvent>,
    val notes: List<MidiNote>,
    val trackNames: Map<Int, String>,
    val lastTick: Long,
) {
    companion object {
        fun parse(b: ByteArray): MidiFile {
            require(b.size >= 14 && String(b, 0, 4, Charsets.US_ASCII) == "MThd") { "not a MIDI file" }
            // A set high bit means SMPTE timing rather than ticks per quarter note, and that case
            // falls back to 480.
            val division = parseU16(b, 12).let { if (it and 0x8000 != 0) null else it } ?: 480
            val events = mutableListOf<MidiEvent>()
            val notes = mutableListOf<MidiNote>()
            val trackNames = mutableMapOf<Int, String>()
            var lastTick = 0L
            // Skips the header chunk, which is its 8-byte id and length plus the declared length;
            // a standard 6-byte header puts pos at 14.
            var pos = minOf(b.size.toLong(), 8 + parseLen32(b, 4)).toInt()
            var trackIndex = 0
            // Stops when a full chunk header no longer fits, so trailing bytes are ignored.
            while (pos + 8 <= b.size) {
                val isTrack = String(b, pos, 4, Charsets.US_ASCII) == "MTrk"
                var p = pos + 8
                val len = minOf(b.size.toLong(), p + parseLen32(b, pos + 4)).toInt()
                if (isTrack) {
                    // tick is absolute within the track, run holds the running status, and pending
                    // maps an open note's channel and key to its start tick.
                    var tick = 0L; var run = 0; val pending = mutableMapOf<Int, Long>()
                    while (p < len) {
                        tick += parseVlq(b, { p }, { p = it }, len)
                        if (p >= len) break
                        var statusByte = b[p].toInt() and 0xFF
                        if (statusByte == 0xFF) {  // meta
                            if (p + 1 >= len) break
                            val type = b[p + 1].toInt() and 0xFF
                            p += 2
                            val mlen = parseVlq(b, { p }, { p = it }, len)
                            val payload = b.copyOfRange(p, minOf(len.toLong(), p.toLong() + mlen).toInt())
                            parseSkip({ p }, { p = it }, len, mlen)
                            events.add(MidiEvent(trackIndex, tick, type, payload))
                            // Only the first track-name event per track is kept; ISO-8859-1 maps
                            // every byte to a character.
                            if (type == 3 && !trackNames.containsKey(trackIndex)) trackNames[trackIndex] = String(payload, Charsets.ISO_8859_1)
                            // End of track ends this chunk early, but pos still moves to the
                            // chunk's declared end.
                            if (type == 0x2F) break
                        } else if (statusByte == 0xF0 || statusByte == 0xF7) {
                            // Sysex events are skipped over by their length prefix and are not
                            // recorded.
                            p += 1; parseSkip({ p }, { p = it }, len, parseVlq(b, { p }, { p = it }, len))
                        } else {
                            // A data byte here reuses the previous status without being consumed
                            // as a status byte.
                            if (statusByte and 0x80 != 0) { p += 1; run = statusByte } else statusByte = run
                            if (p >= len) break
                            val type = statusByte and 0xF0; val ch = statusByte and 0x0F
                            val d1 = b[p].toInt() and 0x7F
                            // Program change and channel pressure carry one data byte, and the
                            // other channel messages carry two.
                            val d2 = if (type == 0xC0 || type == 0xD0 || p + 1 >= len) 0 else b[p + 1].toInt() and 0x7F
                            p += if (type == 0xC0 || type == 0xD0) 1 else 2
                            // Channel 2 note 60 gives (2 shl 8) or 60 = 572, so equal notes on
                            // different channels stay apart.
                            val key = (ch shl 8) or d1
                            // A repeated note-on closes the open note at this tick before a new
                            // one starts; a zero-velocity note-on counts as a note-off.
                            if (type == 0x90 && d2 > 0) { pending.remove(key)?.let { notes.add(MidiNote(trackIndex, ch, d1, it, tick)) }; pending[key] = tick }
                            else if (type == 0x80 || type == 0x90) { pending.remove(key)?.let { notes.add(MidiNote(trackIndex, ch, d1, it, tick)) } }
                        }
                    }
                    // lastTick ends as the largest final tick across all tracks.
                    lastTick = maxOf(lastTick, tick); trackIndex += 1
                }
                pos = len
            }
            return MidiFile(division, events, notes, trackNames, lastTick)
        }

        private fun parseU32(b: ByteArray, at: Int): Int =
            ((b[at].toInt() and 0xFF) shl 24) or ((b[at + 1].toInt() and 0xFF) shl 16) or
                ((b[at + 2].toInt() and 0xFF) shl 8) or (b[at + 3].toInt() and 0xFF)
        private fun parseU16(b: ByteArray, at: Int): Int = (b[at].toInt() and 0xFF shl 8) or (b[at + 1].toInt() and 0xFF)
        /**
         * The unsigned value is kept as a Long so lengths of 2^31 or more stay positive.
         */
        private fun parseLen32(b: ByteArray, at: Int): Long = (parseU32(b, at).toLong() and 0xFFFFFFFFL)
        /**
         * Reads up to four 7-bit groups, most significant first, until a byte has its high bit
         * clear; 0x81 0x00 gives 128.
         */
        private fun parseVlq(b: ByteArray, get: () -> Int, set: (Int) -> Unit, end: Int): Long {
            var value = 0L; var count = 0
            while (count < 4 && get() < end) {
                val byte = b[get()].toLong(); set(get() + 1)
                value = (value shl 7) or (byte and 0x7F)
                if (byte and 0x80 == 0L) break
                count += 1
            }
            return value
        }
        /**
         * Advances the position by count, but never past end.
         */
        private fun parseSkip(get: () -> Int, set: (Int) -> Unit, end: Int, count: Long) { set(minOf(end.toLong(), get() + count).toInt()) }
    }
}
