package io.r3al.midikaraoke.midi

/**
 * Converts ticks to milliseconds from the file's tempo meta events (0x51, microseconds per
 * quarter note) and its division. The tempo is 120 bpm until the first tempo event.
 */
class TempoMap(midi: MidiFile) {
    private val division = midi.division.coerceAtLeast(1)
    // Each change: its tick, the time it starts at, and its microseconds per quarter note.
    private val ticks = ArrayList<Long>()
    private val startMs = ArrayList<Double>()
    private val tempos = ArrayList<Int>()

    init {
        ticks.add(0L); startMs.add(0.0); tempos.add(500_000)
        for (e in midi.events.filter { it.meta == 0x51 && it.data.size >= 3 }.sortedBy { it.tick }) {
            val tempo = ((e.data[0].toInt() and 0xFF) shl 16) or ((e.data[1].toInt() and 0xFF) shl 8) or
                (e.data[2].toInt() and 0xFF)
            if (tempo == 0) continue
            val at = msFrom(ticks.lastIndex, e.tick)
            if (e.tick == ticks.last()) tempos[tempos.lastIndex] = tempo
            else { ticks.add(e.tick); startMs.add(at); tempos.add(tempo) }
        }
    }

    /** Milliseconds from the start of the song to [tick]. */
    fun at(tick: Long): Double {
        var i = ticks.binarySearch(tick)
        if (i < 0) i = -i - 2
        return msFrom(i.coerceAtLeast(0), tick)
    }

    private fun msFrom(i: Int, tick: Long) = startMs[i] + (tick - ticks[i]) * tempos[i] / (division * 1000.0)
}
