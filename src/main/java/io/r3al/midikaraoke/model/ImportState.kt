package io.r3al.midikaraoke.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so ImportState() describes an idle run and decoding accepts input
 * missing any field.
 */
@Serializable
data class ImportState(
    val running: Boolean = false,
    val done: Int = 0,
    val total: Int = 0,
    val added: Int = 0,
    val skipped: Int = 0,
    val failed: Int = 0,
    val message: String = "",
    val finished: Boolean = false,
    /** What this run was doing; "import" by default. */
    val type: String = "import",
    val noLyrics: Int = 0,
    val duplicates: Int = 0,
    /** Current phase label. Empty by default. */
    val phase: String = "",
    /** Overall byte progress. `bytesTotal` is `-1` while the total is unknown. */
    val bytesDone: Long = 0L,
    val bytesTotal: Long = -1L,
)
