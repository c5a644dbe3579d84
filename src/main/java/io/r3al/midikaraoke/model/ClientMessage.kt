/*
 * Serializable message with a required type string; every other field is optional and defaults to
 * null, false or zero when absent.
 */
package io.r3al.midikaraoke.model

import kotlinx.serialization.Serializable

@Serializable
data class ClientMessage(
    val type: String,
    val song: Song? = null,
    val queueId: String? = null,
    val listId: String? = null,
    val name: String? = null,
    val songId: String? = null,
    val shuffle: Boolean = false,
    val delta: Int = 0
)
