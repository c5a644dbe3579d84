package io.r3al.midikaraoke.model

import kotlinx.serialization.Serializable

/**
 * Decoding requires only id and title; omitted fields become empty strings or false.
 */
@Serializable
data class Song(
    val id: String,
    val title: String,
    val artist: String = "",
    /** Name of whoever queued this song (empty when not set). */
    val addedBy: String = "",
    /** ID of this queue entry (empty when not set). */
    val queueId: String = "",
    /** Whether this song is a music-only track. */
    val musicOnly: Boolean = false,
)
