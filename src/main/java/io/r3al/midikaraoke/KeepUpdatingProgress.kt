package io.r3al.midikaraoke

import kotlinx.coroutines.delay

/**
 * Never returns by itself; refreshes every 500 ms until the calling coroutine is cancelled.
 */
suspend fun MainActivity.keepUpdatingProgress() {
        while (true) {
            updateProgress()
            delay(500)
        }
    }
