package io.r3al.midikaraoke.midi

import java.io.File
import java.io.IOException
import java.nio.charset.Charset
import kotlin.math.abs

/** A parsed song: lyrics grouped into on-screen lines, the melody channels, the duration and practice data. */
class KaraokeSong(
    val title: String,
    val artist: String,
    val lines: List<LyricLine>,
    val melodyChannels: Set<Int>,
    val durationMs: Double,
    /** Beat map for the practice grid: beat times (ms) + strength (1.0 kick, 0.7 snare) — from the file's drum channel when it has at least 16 hits, else a quarter-note grid with 0.9 on every fourth beat. */
    val beatMs: DoubleArray = DoubleArray(0),
    val beatStrength: FloatArray = FloatArray(0),
    val onsetMs: DoubleArray = DoubleArray(0),
    val melodyNotes: List<MelodyNote> = emptyList(),
) {
    val melodyMask get() = melodyChannels.fold(0) { m, ch -> m or (1 shl ch) }

    companion object {
        /** GM drum channel (zero-based). */
        private const val DRUMS = 9
        /** Minimum number of plain text events needed to use them as lyrics when there are no lyric meta events. */
        private const val MIN_TEXT_LYRICS = 8
        /** Longest text event (in bytes) accepted as a syllable. */
        private const val MAX_SYLLABLE = 40
        private val CP1252 = Charset.forName("windows-1252")

        /**
         * Parse [file] into a song. Explicit [title]/[artist] args win over the
         * values derived from the file name and track names.
         */
        @Throws(IOException::class)
        fun parse(file: File, title: String? = null, artist: String? = null): KaraokeSong {
            val midi = MidiFile.parse(file.readBytes())
            val map = TempoMap(midi)
            val (lyrics, _) = pickLyrics(midi)
            val melody = findMelodyChannels(midi, lyrics)
            val melodyNotesRaw = midi.notes.filter { it.channel in melody }.sortedBy { it.startTick }
            val notes = melodyNotesRaw.map { map.at(it.startTick) to map.at(it.endTick) }
            val lines = buildLines(lyrics.map { map.at(it.tick) to String(it.data, CP1252) }, notes)
            val (fileTitle, fileArtist) = titleArtist(file.nameWithoutExtension, midi)
            val (beatMs, beatStrength) = beats(midi, map)
            val onset = midi.notes.map { map.at(it.startTick) }.sorted().toDoubleArray()
            val songEnd = maxOf(map.at(midi.notes.maxOfOrNull { it.endTick } ?: midi.lastTick),
                lines.lastOrNull()?.endMs ?: 0.0)
            return KaraokeSong(title ?: fileTitle, artist ?: fileArtist, lines, melody,
                songEnd, beatMs, beatStrength, onset,
                melodyNotes = guideNotes(melodyNotesRaw, map))
        }

        /**
         * Groups the timed lyric tokens into lines: a leading "/" or "\" and each
         * line break (CR or LF) inside a token start a new line; "~" becomes "-".
         */
        private fun buildLines(tokens: List<Pair<Double, String>>, notes: List<Pair<Double, Double>>): List<LyricLine> {
            val groups = ArrayList<List<Pair<Double, String>>>()
            var cur = ArrayList<Pair<Double, String>>()
            fun breakLine() { if (cur.isNotEmpty()) { groups.add(cur); cur = ArrayList() } }
            for ((tMs, text) in tokens) {
                val content = if (text.startsWith("/") || text.startsWith("\\")) { breakLine(); text.substring(1) } else text
                val parts = content.split('\r', '\n')
                for ((i, part) in parts.withIndex()) {
                    val explicit = part.replace('~', '-')
                    if (explicit.isNotEmpty()) cur.add(tMs to explicit)
                    if (i < parts.lastIndex) breakLine()
                }
            }
            breakLine()
            val noteSorted = notes.sortedBy { it.first }
            // A syllable ends with its melody note, else at the next syllable of
            // its line, else 700 ms later; it is cut at the next later token and
            // lasts at least 80 ms.
            val eventsAll = groups.flatten()
            var gi = 0
            return groups.map { g ->
                val sy = ArrayList<Syllable>(g.size)
                for ((j, tk) in g.withIndex()) {
                    val (downMs, text) = tk
                    gi++
                    val nextAny = eventsAll.getOrNull(gi)?.first
                    val heldEnd = noteEndNear(noteSorted, downMs)
                    val rawEnd = heldEnd
                        ?: if (j < g.lastIndex) g[j + 1].first else downMs + 700.0
                    val endMs = maxOf(if (nextAny != null && nextAny > downMs) minOf(rawEnd, nextAny) else rawEnd,
                        downMs + 80.0)
                    sy.add(Syllable(text, downMs, endMs))
                }
                LyricLine(sy)
            }
        }

        /** End of the melody note whose start is nearest to [ms] within ± slack, else null. */
        private fun noteEndNear(sorted: List<Pair<Double, Double>>, ms: Double): Double? {
            val slack = 60.0
            // first note starting at or after ms - slack
            var lo = 0
            var hi = sorted.size
            while (lo < hi) {
                val mid = (lo + hi) / 2
                if (sorted[mid].first < ms - slack) lo = mid + 1 else hi = mid
            }
            var best: Pair<Double, Double>? = null
            var i = lo
            while (i < sorted.size) {
                val n = sorted[i]
                if (n.first > ms + slack) break
                if (best == null || abs(n.first - ms) < abs(best.first - ms)) best = n
                i++
            }
            return best?.second
        }

        /** Diagnostic: quality rank of the lyric source [pickLyrics] would use. */
        fun lyricQuality(bytes: ByteArray): Int = pickLyrics(MidiFile.parse(bytes)).second

        // --- Shared helpers --------------------------------------------------

        /** Choose the lyric events and return them + a quality rank (higher is better). */
        private fun pickLyrics(midi: MidiFile): Pair<List<MidiEvent>, Int> {
            val k = midi.events.filter { it.meta == 0x05 }   // lyric meta events
            val plain = midi.events.filter {
                it.meta == 0x01 && it.tick > 0 && it.data.isNotEmpty() &&
                    it.data.size <= MAX_SYLLABLE &&
                    it.data[0].toInt() != '@'.code && it.data[0].toInt() != 0x25
            }
            return when {
                k.size >= 2 -> k.sortedBy { it.tick } to 2         // one syllable per event
                plain.size >= MIN_TEXT_LYRICS -> plain.sortedBy { it.tick } to 1
                else -> emptyList<MidiEvent>() to 0
            }
        }

        /**
         * Derive the guide [MelodyNote]s: notes shorter than 20 ms drop; of notes
         * starting within 1 ms of each other the highest wins; overlaps are cut.
         */
        private fun guideNotes(notes: List<MidiNote>, ms: TempoMap): List<MelodyNote> {
            val out = ArrayList<MelodyNote>(notes.size)
            for (n in notes) {
                val s = ms.at(n.startTick); val e = ms.at(n.endTick)
                if (e - s < 20) continue
                val last = out.lastOrNull()
                if (last != null && s - last.startMs < 1.0) {
                    if (n.key > last.key) out[out.lastIndex] = MelodyNote(last.startMs, maxOf(e, last.endMs), n.key)
                    continue
                }
                if (last != null && last.endMs > s) out[out.lastIndex] = last.copy(endMs = s)
                out.add(MelodyNote(s, e, n.key))
            }
            return out
        }

        /**
         * Beat map from the GM drum channel: kick and snare onsets, the strongest
         * per tick. With fewer than 16 hits a quarter-note grid is used instead.
         */
        private fun beats(midi: MidiFile, ms: TempoMap): Pair<DoubleArray, FloatArray> {
            val hits = midi.notes.asSequence()
                .filter { it.channel == DRUMS }
                .mapNotNull { n -> when (n.key) {
                    35, 36 -> n.startTick to 1.0f
                    38, 40 -> n.startTick to 0.7f
                    else -> null
                } }
                .groupBy { it.first }.mapValues { e -> e.value.maxOf { it.second } }
                .toList().sortedBy { it.first }
            if (hits.size >= 16) {
                return hits.map { ms.at(it.first) }.toDoubleArray() to
                    hits.map { it.second }.toFloatArray()
            }
            val ticks = generateSequence(0L) { it + midi.division }.takeWhile { it <= midi.lastTick }.toList()
            return ticks.map { ms.at(it) }.toDoubleArray() to
                FloatArray(ticks.size) { if (it % 4 == 0) 0.9f else 0.5f }
        }

        private fun channelsOf(midi: MidiFile, track: Int): Set<Int> =
            midi.notes.filter { it.track == track && it.channel != DRUMS }.map { it.channel }.toSet()

        private fun findMelodyChannels(midi: MidiFile, lyricEvents: List<MidiEvent>): Set<Int> {
            midi.trackNames.entries.find {
                val n = it.value.trim().lowercase(); n == "melody" || n.startsWith("vocal") || n == "guide" || n.startsWith("key+")
            }?.let { channelsOf(midi, it.key).takeIf(Set<Int>::isNotEmpty)?.let { return@findMelodyChannels it } }

            lyricEvents.firstOrNull()?.let { channelsOf(midi, it.track).takeIf(Set<Int>::isNotEmpty)?.let { return@findMelodyChannels it } }
            if (lyricEvents.isEmpty()) return emptySet()

            val tol = midi.division / 8   // 32nd note in ticks
            val lyricTicks = lyricEvents.map { it.tick }.toSortedSet()
            val matches = midi.notes.filter { it.channel != DRUMS }
                .groupBy { it.channel }
                .mapValues { (_, notes) ->
                    val onsets = notes.map { it.startTick }.toSortedSet()
                    lyricTicks.count { lt ->
                        onsets.subSet(lt - tol, lt + tol + 1).isNotEmpty()
                    }
                }
            val (bestCh, bestCount) = matches.maxByOrNull { it.value } ?: return emptySet()
            return if (bestCount >= lyricTicks.size * 2 / 5) setOf(bestCh) else emptySet()
        }

        /** Title and artist from a numbered "NN - Title - Artist" file name, an "@" track name, or a "Title - Artist" file name, else the file name. */
        private fun titleArtist(fileName: String, midi: MidiFile): Pair<String, String> {
            val parts = fileName.split(" - ").map { it.trim() }
            if (parts.size >= 3 && parts[0].all { it.isDigit() }) return parts[1] to parts.drop(2).joinToString(" - ")
            midi.trackNames.values.find { it.startsWith("@") }?.let { raw ->
                val head = raw.drop(1).substringBefore("$")
                return head.split(' ').filter(String::isNotBlank).joinToString(" ") to raw.substringAfter("$", "").drop(1)
            }
            return when (parts.size) {
                2 -> parts[0] to parts[1]
                else -> fileName to ""
            }
        }
    }
}
