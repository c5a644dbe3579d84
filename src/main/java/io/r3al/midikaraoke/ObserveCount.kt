/*
 * Suspends while feeding every SongLibrary.count value through a CountCollector into the
 * activity's label.
 */
package io.r3al.midikaraoke

import io.r3al.midikaraoke.library.SongLibrary

suspend fun observeCount(activity: MainActivity) {
    SongLibrary.count.collect(CountCollector(activity))
}
