package io.r3al.midikaraoke

import io.r3al.midikaraoke.queue.QueueManager
import kotlinx.coroutines.flow.FlowCollector

/**
 * The emitted flag is ignored; only the current queue state is redrawn.
 */
class LicensedCollector(private val activity: MainActivity) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // A license change re-renders the current queue state.
        activity.render(QueueManager.state.value)
    }
}
