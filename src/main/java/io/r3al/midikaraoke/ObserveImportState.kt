/*
 * Suspends while routing SongLibrary.importState values through an ImportStateCollector to the
 * activity.
 */
package io.r3al.midikaraoke

import io.r3al.midikaraoke.library.SongLibrary

suspend fun observeImportState(activity: MainActivity) {
    SongLibrary.importState.collect(ImportStateCollector(activity))
}
