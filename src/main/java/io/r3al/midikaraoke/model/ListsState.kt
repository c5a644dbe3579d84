/*
 * Serializable holder of song lists and unavailable string entries, tagged "lists" by default.
 */
package io.r3al.midikaraoke.model

import kotlinx.serialization.Serializable

@Serializable
data class ListsState(
    val type: String = "lists",
    val lists: List<SongList> = emptyList(),
    val unavailable: List<String> = emptyList(),
)
