/*
 * Hands each collected ImportState to MainActivity.renderImport, which draws it; the collector
 * keeps no state.
 */
package io.r3al.midikaraoke

import io.r3al.midikaraoke.model.ImportState
import kotlinx.coroutines.flow.FlowCollector

class ImportStateCollector(private val activity: MainActivity) : FlowCollector<ImportState> {
    override suspend fun emit(value: ImportState) {
        activity.renderImport(value)
    }
}
