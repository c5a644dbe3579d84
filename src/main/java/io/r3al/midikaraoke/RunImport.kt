package io.r3al.midikaraoke

import io.r3al.midikaraoke.library.SongLibrary
import io.r3al.midikaraoke.lists.PlaylistManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.runImport(scan: SongLibrary.ScanResult) {
        // Import runs on the IO dispatcher; the playlist sync below waits for it to finish.
        withContext(Dispatchers.IO) {
            importScan(scan)
        }
        // Drop playlist entries whose songs are no longer in the library.
        PlaylistManager.syncWithLibrary { queueId ->
            SongLibrary.get(queueId) != null
        }
    }
