/*
 * Holds a named list of songs, identified by id, that kotlinx.serialization can encode and decode.
 */
package io.r3al.midikaraoke.model

import kotlinx.serialization.Serializable

/**
 * Because songs defaults to empty, input without a songs field still decodes.
 */
@Serializable
data class SongList(
    val id: String,
    val name: String,
    val songs: List<Song> = emptyList()
)
