package io.r3al.midikaraoke

import io.r3al.midikaraoke.queue.QueueManager
import kotlinx.coroutines.delay

/**
     * Shows a score for a sung song, then counts down and advances past the song with
     * [endedId]. Stops early if another song has become the now-playing one meanwhile;
     * with nothing up next it advances without a countdown.
     */
    suspend fun MainActivity.startNextSongGap(
        sung: Boolean,
        endedId: String,
    ) {
        if (sung) {
            QueueManager.setScore(generateScore())
            // The score shows for 7 s, then 0 clears it.
            delay(SCORE_MS)
            QueueManager.setScore(0)
        }
        // If another song took over meanwhile, advancing would skip it.
        if (QueueManager.state.value.nowPlaying?.queueId != endedId) return
        if (QueueManager.state.value.upNext.isEmpty()) {
            QueueManager.advance()
            return
        }
        // Counts 10 down to 1, one per second, about 10 s in all.
        for (secondsLeft in GAP_SECONDS downTo 1) {
            QueueManager.setCountdown(secondsLeft)
            delay(1_000L)
        }
        QueueManager.setCountdown(0)
        // Checked again because the queue may change during the countdown.
        if (QueueManager.state.value.nowPlaying?.queueId == endedId) {
            QueueManager.advance()
        }
    }
