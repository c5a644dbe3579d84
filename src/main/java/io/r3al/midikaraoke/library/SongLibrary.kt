package io.r3al.midikaraoke.library

import java.io.File

private const val TAG = "SongLibrary"

/** The song library and its import state. */
object SongLibrary {
    /**
     * This must be assigned before an import runs. Its contents are deleted on every link import.
     */
    internal lateinit var downloadsDir: File

}
