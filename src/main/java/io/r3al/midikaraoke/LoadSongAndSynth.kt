package io.r3al.midikaraoke

import android.util.Log
import io.r3al.midikaraoke.midi.KaraokeSong
import io.r3al.midikaraoke.midi.MidiSynth
import io.r3al.midikaraoke.model.Song
import java.io.File

/** Parses the MIDI file's lyrics and loads the file into the synth. */
fun loadSongAndSynth(file: File, current: Song, synth: MidiSynth): Pair<KaraokeSong?, Boolean> {
    // A lyric parse failure only logs and yields a null song, so the synth still loads and
    // playback can go on without lyrics.
    val song = try {
        KaraokeSong.parse(file, current.title, current.artist)
    } catch (e: Throwable) {
        Log.w("MainActivity", "lyrics unreadable in ${file.name}", e)
        null
    }
    val synthOk = synth.load(file.path)
    return song to synthOk
}
