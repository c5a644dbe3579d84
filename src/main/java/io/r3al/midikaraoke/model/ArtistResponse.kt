/*
 * Serializable pairing of a nullable Artist with a list of Song values.
 */
package io.r3al.midikaraoke.model

import kotlinx.serialization.Serializable

@Serializable
data class ArtistResponse(
    val artist: Artist?,
    val songs: List<Song>
)
