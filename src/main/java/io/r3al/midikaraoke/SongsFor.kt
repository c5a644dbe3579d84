package io.r3al.midikaraoke

import io.r3al.midikaraoke.library.SongLibrary
import io.r3al.midikaraoke.model.Artist
import io.r3al.midikaraoke.model.Song

/**
 * Looks songs up by artist.key alone.
 */
suspend fun songsFor(artist: Artist): List<Song> = SongLibrary.songsByArtist(artist.key)
