/*
 * Turns each collected song count into the library info label text.
 */
package io.r3al.midikaraoke

import kotlinx.coroutines.flow.FlowCollector

class CountCollector(private val activity: MainActivity) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        activity.binding.libraryInfo.text = when (value) {
            0 -> "📚 No songs yet"
            1 -> "📚 1 song"
            else -> "📚 %,d songs".format(value)
        }
    }
}
