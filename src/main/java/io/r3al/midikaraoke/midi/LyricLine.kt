package io.r3al.midikaraoke.midi

/**
 * A lyric line made of timed syllables. Its text is the syllables joined together, and it
 * spans from the first syllable's start to the last syllable's end.
 */
data class LyricLine(val syllables: List<Syllable>) {
    val text get() = syllables.joinToString("") { it.text }
    /**
     * first() and last() throw on an empty syllable list, so every line needs at least one
     * syllable.
     */
    val startMs get() = syllables.first().startMs
    val endMs get() = syllables.last().endMs
}
