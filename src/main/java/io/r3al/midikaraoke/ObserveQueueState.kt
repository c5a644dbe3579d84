/*
 * Suspends while collecting QueueManager.state, rendering each queue state on the activity via
 * QueueStateCollector.
 */
package io.r3al.midikaraoke

import io.r3al.midikaraoke.queue.QueueManager

suspend fun observeQueueState(activity: MainActivity) {
    QueueManager.state.collect(QueueStateCollector(activity))
}
