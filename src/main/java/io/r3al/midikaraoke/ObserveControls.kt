/*
 * Suspends while collecting QueueManager.controls, passing each value through a ControlCollector
 * to the activity.
 */
package io.r3al.midikaraoke

import io.r3al.midikaraoke.queue.QueueManager

suspend fun observeControls(activity: MainActivity) {
    QueueManager.controls.collect(ControlCollector(activity))
}
