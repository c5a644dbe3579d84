package io.r3al.midikaraoke.library

/** Orders indices into [parsed] so songs with an artist come before those without. */
internal class ArtistBlankComparator(private val parsed: List<SongNames.Meta>) : Comparator<Int> {
    /**
     * false orders before true, so songs with an artist come first. Ties return 0, leaving a
     * stable sort's order unchanged.
     */
    override fun compare(a: Int, b: Int): Int =
        compareValues(parsed[a].artist.isBlank(), parsed[b].artist.isBlank())
}
