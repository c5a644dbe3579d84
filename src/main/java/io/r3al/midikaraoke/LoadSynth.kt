package io.r3al.midikaraoke

import android.util.Log
import io.r3al.midikaraoke.midi.MidiSynth
import java.io.File
import java.io.FileOutputStream

/**
 * Returns null on any failure, copy or synth creation, so callers must cope without a synth.
 */
suspend fun MainActivity.loadSynth(): MidiSynth? {
        return try {
            val sf2 = File(filesDir, SOUNDFONT)
            // The copy is paid once, or again after an interrupted copy.
            if (!sf2.exists()) {
                // Copy to a temp file and rename, so an interrupted copy is
                // retried next launch rather than left as a truncated SoundFont.
                val tmp = File(filesDir, "$SOUNDFONT.tmp")
                assets.open(SOUNDFONT).use { input ->
                    FileOutputStream(tmp).use { output -> input.copyTo(output) }
                }
                tmp.renameTo(sf2)
            }
            MidiSynth(sf2.path)
        } catch (t: Throwable) {
            Log.e("MainActivity", "synth setup failed", t)
            null
        }
    }
