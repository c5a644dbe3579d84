/*
 * Calls onListsChanged on every playlist ListsState emission; the emitted value itself is not
 * passed on.
 */
package io.r3al.midikaraoke

import io.r3al.midikaraoke.model.ListsState
import kotlinx.coroutines.flow.FlowCollector

class ListsCollector(private val activity: MainActivity) : FlowCollector<ListsState> {
    override suspend fun emit(value: ListsState) {
        activity.onListsChanged()
    }
}
