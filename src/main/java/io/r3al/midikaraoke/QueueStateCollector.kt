/*
 * Draws each collected QueueState by passing it to MainActivity.render, the same method that
 * license emissions also call.
 */
package io.r3al.midikaraoke

import io.r3al.midikaraoke.model.QueueState
import kotlinx.coroutines.flow.FlowCollector

class QueueStateCollector(private val activity: MainActivity) : FlowCollector<QueueState> {
    override suspend fun emit(value: QueueState) {
        activity.render(value)
    }
}
