/*
 * Holds a search query with its matching songs; librarySize and artists may be omitted.
 */
package io.r3al.midikaraoke.model

import kotlinx.serialization.Serializable

@Serializable
data class SearchResponse(
    val query: String,
    val results: List<Song>,
    val librarySize: Int = 0,
    val artists: List<Artist> = emptyList(),
)
