/*
 * Clears the downloads directory, downloads the link into it while publishing byte progress to the
 * import state, then scans and imports what arrived; any failure ends the import with a message,
 * and the directory is cleared again either way.
 */
package io.r3al.midikaraoke.library

import android.util.Log
import io.r3al.midikaraoke.model.ImportState

/** Downloads [link] into [SongLibrary.downloadsDir], scans and imports
 *  what it holds, then clears the directory again. */
internal fun SongLibrary.importFromLinkTask(link: String) {
    try {
        // Emptied first because the scan reads the whole directory, so leftover files would be
        // imported too.
        downloadsDir.deleteRecursively()
        LinkDownload.download(link, downloadsDir, freeBytes()) { got, total ->
            _import.value = ImportState(
                running = true,
                phase = "downloading",
                bytesDone = got, bytesTotal = total)
        }
        SongLibrary.scan(listOf(downloadsDir)).use { scan ->
            if (scan.sources.isEmpty()) failImport("No .mid or .kar songs in that file.")
            else import(scan.sources)
        }
    } catch (e: LinkDownload.Failed) {
        // Failed messages are already user-facing sentences, so they are shown without logging.
        failImport(e.message ?: "Download failed.")
    } catch (e: Exception) {
        Log.w("SongLibrary", "link import failed", e)
        failImport("Download failed: ${e.message ?: e.javaClass.simpleName}")
    } finally {
        downloadsDir.deleteRecursively()
    }
}
