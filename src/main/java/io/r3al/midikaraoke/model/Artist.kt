/*
 * Serializable value describing one artist, with its song count held as a plain integer.
 */
package io.r3al.midikaraoke.model

import kotlinx.serialization.Serializable

@Serializable
data class Artist(
    val name: String,
    val key: String,
    val songs: Int,
)
