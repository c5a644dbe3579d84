/*
 * Suspends while collecting PlaylistManager.state, notifying the activity through a ListsCollector
 * on each emission.
 */
package io.r3al.midikaraoke

import io.r3al.midikaraoke.lists.PlaylistManager

suspend fun observeLists(activity: MainActivity) {
    PlaylistManager.state.collect(ListsCollector(activity))
}
