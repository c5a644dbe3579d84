package io.r3al.midikaraoke.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import io.r3al.midikaraoke.R

/**
 * An on-screen keyboard drawn into a plain [LinearLayout]. It knows nothing about
 * text entry itself — it only emits key events through its callbacks; the host
 * decides what they mean and which field they target.
 */
class OnScreenKeyboard(
    private val host: LinearLayout,
    private val onText: (String) -> Unit,
    private val onBackspace: () -> Unit,
    private val onClear: () -> Unit,
    private val onSearch: () -> Unit,
    private val onReserve: () -> Unit,
    private val onModeChange: (Mode) -> Unit,
) {
    enum class Mode { LETTERS, NUMBERS }

    /** Key metrics for the compact and large layouts. */
    enum class Size(val keyHeightDp: Int, val textSp: Float, val gapDp: Int, val panelWidthDp: Int) {
        COMPACT(30, 14f, 3, 360),
        LARGE(46, 19f, 4, 520),
    }

    var mode: Mode = Mode.LETTERS
        set(value) {
            // Setting the same mode does nothing once keys exist; the first assignment on an empty
            // host still builds. onModeChange fires only after the new layout is in place.
            if (value == field && host.childCount > 0) return
            field = value
            build()
            onModeChange(value)
        }

    private val context: Context = host.context

    /**
     * Every size change rebuilds the current layout with the new metrics.
     */
    var size: Size = Size.COMPACT
        set(value) { field = value; build() }

    // Handles to the controls a remote needs to know about specifically.
    private var firstKey: View? = null
    private var reserveKey: View? = null

    /** Focus the first key of the current layout. */
    fun focusFirstKey(): Boolean = firstKey?.requestFocus() ?: false

    /** Focus the reserve button; it only exists in the number pad. */
    fun focusReserve(): Boolean = reserveKey?.requestFocus() ?: false

    fun build() {
        host.removeAllViews()
        host.orientation = LinearLayout.VERTICAL
        // Clear the handles so they never point at removed views. focusReserve returns false in
        // letters mode because reserveKey stays null.
        firstKey = null
        reserveKey = null
        if (mode == Mode.NUMBERS) buildNumbers() else buildLetters()
    }

    private fun buildLetters() {
        for (row in ROWS) {
            val line = newRow()
            for (ch in row) {
                val label = ch.toString().uppercase()
                // Keys show uppercase labels but emit the lowercase character.
                val key = keyView(label) { onText(ch.toString()) }
                line.addView(key, keyParams(weight = 1f))
                // The first key is the top-left one: "1" in letters, and "1" in the pad as well.
                if (firstKey == null) firstKey = key
            }
            host.addView(line, rowParams())
        }
        // Bottom row: space, backspace, clear, switch to numbers, search.
        val control = newRow()
        control.addView(keyView("SPACE") { onText(" ") }, keyParams(weight = 3.4f))
        control.addView(keyView("⌫") { onBackspace() }, keyParams(weight = 1.4f))
        control.addView(keyView("CLR") { onClear() }, keyParams(weight = 1.6f))
        // The mode setter rebuilds synchronously, so focusFirstKey lands on the new pad's first
        // key.
        control.addView(keyView("123") { mode = Mode.NUMBERS; focusFirstKey() },
            keyParams(weight = 1.6f))
        control.addView(keyView("🔍") { onSearch() }, keyParams(weight = 1.6f))
        host.addView(control, rowParams())
    }

    /** A number pad with backspace, zero and clear, plus a way back to letters and the
     *  reserve button. */
    private fun buildNumbers() {
        // Number keys are 1.5× the height of letter keys.
        val h = (size.keyHeightDp * 1.5f).toInt()
        for (row in PAD) {
            val line = newRow()
            for (ch in row) {
                val key = keyView(ch.toString(), textScale = 1.3f) { onText(ch.toString()) }
                line.addView(key, keyParams(weight = 1f, heightDp = h))
                if (firstKey == null) firstKey = key
            }
            host.addView(line, rowParams())
        }
        // Bottom row: erase, zero, clear — the keypad's working controls.
        val control = newRow()
        control.addView(keyView("⌫") { onBackspace() }, keyParams(weight = 1f, heightDp = h))
        control.addView(keyView("0", textScale = 1.3f) { onText("0") },
            keyParams(weight = 1f, heightDp = h))
        control.addView(keyView("CLR") { onClear() }, keyParams(weight = 1f, heightDp = h))
        host.addView(control, rowParams())
        // Last row: back to letters, and the reserve button.
        val back = newRow()
        back.addView(keyView("ABC") { mode = Mode.LETTERS; focusFirstKey() },
            keyParams(weight = 1f, heightDp = h))
        val reserve = keyView("✓ Reserve") { onReserve() }
        back.addView(reserve, keyParams(weight = 2f, heightDp = h))
        reserveKey = reserve
        host.addView(back, rowParams())
    }

    private fun newRow(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        // Keys in a row can differ in size; don't baseline-align them.
        isBaselineAligned = false
    }

    private fun keyView(label: String, textScale: Float = 1f, onClick: () -> Unit): TextView =
        TextView(context).apply {
            text = label
            gravity = Gravity.CENTER
            setTextColor(0xFFFFFFFF.toInt())
            textSize = size.textSp * textScale
            isFocusable = true      // each key is its own stop for focus-driven typing…
            isClickable = true
            background = context.getDrawable(R.drawable.key_bg)
            setOnClickListener { onClick() }
        }

    private fun keyParams(weight: Float, heightDp: Int = size.keyHeightDp) =
        LinearLayout.LayoutParams(0, dp(heightDp), weight).apply {
            // Half the gap goes on each side, so neighbouring keys are a full gap apart.
            marginStart = dp(size.gapDp) / 2
            marginEnd = dp(size.gapDp) / 2
        }

    private fun rowParams() = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
    ).apply { bottomMargin = dp(size.gapDp) }

    /**
     * The pixel value is truncated, not rounded.
     */
    private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

    private companion object {
        // Rows hold 10, 10, 9 and 9 keys. Each key has weight 1, so keys in shorter rows come out
        // wider.
        val ROWS = listOf("1234567890", "qwertyuiop", "asdfghjkl", "zxcvbnm'&")

        /** Phone-pad digit rows; 0 sits in the control row below them. */
        val PAD = listOf("123", "456", "789")
    }
}
