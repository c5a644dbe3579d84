package io.r3al.midikaraoke

/**
 * Moves focus to the activity's first keyboard key when run.
 */
class FocusFirstKeyRunnable(private val activity: MainActivity) : Runnable {
    override fun run() {
        activity.keyboard.focusFirstKey()
    }
}
