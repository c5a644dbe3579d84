/*
 * Forwards each QueueManager.Control value collected from a flow to the activity's applyControl,
 * unchanged.
 */
package io.r3al.midikaraoke

import io.r3al.midikaraoke.queue.QueueManager
import kotlinx.coroutines.flow.FlowCollector

class ControlCollector(private val activity: MainActivity) : FlowCollector<QueueManager.Control> {
    override suspend fun emit(value: QueueManager.Control) {
        activity.applyControl(value)
    }
}
