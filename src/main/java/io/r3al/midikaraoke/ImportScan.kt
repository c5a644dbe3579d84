package io.r3al.midikaraoke

import android.util.Log
import io.r3al.midikaraoke.library.SongLibrary

/**
 * Errors are reported through failImport, not rethrown, and the scan is always closed.
 */
internal suspend fun importScan(scan: SongLibrary.ScanResult) {
                    try {
                        SongLibrary.import(scan.sources)
                    } catch (t: Throwable) {
                        Log.e("MainActivity", "import failed", t)
                        SongLibrary.failImport("Import stopped: ${t.message}")
                    } finally {
                        scan.close()
                    }
                }
