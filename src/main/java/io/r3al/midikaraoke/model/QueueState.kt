/*
 * Serializable snapshot of the current song, upcoming songs and playback settings, with a default
 * for every field.
 */
package io.r3al.midikaraoke.model

import kotlinx.serialization.Serializable

/**
 * Because every field has a default, decoding accepts input that omits any of them.
 */
@Serializable
data class QueueState(
    val type: String = "state",
    val nowPlaying: Song? = null,
    val upNext: List<Song> = emptyList(),
    val paused: Boolean = false,
    val countdown: Int = 0,
    val score: Int = 0,
    val key: Int = 0,
    val tempo: Int = 100,
    val melody: Boolean = true,
    val background: String = "auto"
)
