package io.r3al.midikaraoke

import io.r3al.midikaraoke.library.SongLibrary

/**
 * Returns a ScanResult that must be closed; importScan closes it.
 */
suspend fun MainActivity.scanStorage() = SongLibrary.scan(SongLibrary.storageRoots(this))
