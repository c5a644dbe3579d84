package io.r3al.midikaraoke

import io.r3al.midikaraoke.library.SongLibrary
import io.r3al.midikaraoke.model.Artist
import io.r3al.midikaraoke.model.Song

/**
 * Songs and artists are both matched against the same trimmed query.
 */
suspend fun searchTv(trimmed: String): Pair<List<Song>, List<Artist>> =
        SongLibrary.search(trimmed) to SongLibrary.artists(trimmed)
