package io.r3al.midikaraoke.server

import android.util.Log
import java.io.IOException
import java.net.ServerSocket

private const val TAG = "KaraokeServer"
private const val PREFERRED_PORT = 8081
private const val PORT_RANGE_END = 8101 // tries 8081..8100

/**
 * Finds a free TCP port to serve on. Prefers 8081 and walks up the range
 * when that one is taken. Falls back to the preferred port if the whole
 * range is taken.
 */
internal fun freePort(): Int {
    for (port in PREFERRED_PORT until PORT_RANGE_END) {
        try {
            // Opening and closing at once only tests that the port can be bound; the socket is
            // released before returning.
            ServerSocket(port).use { }
            return port
        } catch (_: IOException) {
            Log.i(TAG, "port $port busy, trying the next one")
        }
    }
    // If every port in the range is busy, 8081 is returned anyway.
    return PREFERRED_PORT
}
