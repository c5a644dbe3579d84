package io.r3al.midikaraoke.stage

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View

import io.r3al.midikaraoke.midi.KaraokeSong
import io.r3al.midikaraoke.midi.MelodyNote

import kotlin.math.exp

/**
 * The live "now-playing" visual: a scrolling pitch guide. Melody notes move toward a
 * bright "now" line, with beat ticks underneath and a pitch dot that follows the
 * current note.
 *
 * It only reads the song and the playback position it is given.
 */
class PitchGuideView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private val density = resources.displayMetrics.density

    private val upcoming = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(150, 255, 255, 255) }
    private val past = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(110, 139, 92, 246) }
    private val active = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(61, 214, 255) }  // cyan
    private val activeGlow = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(70, 61, 214, 255) }
    private val lane = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(110, 8, 6, 24) }
    private val tick = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(70, 255, 255, 255) }
    private val nowLine = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(255, 92, 179) }    // magenta
    private val nowGlow = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(60, 255, 92, 179) }
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val rect = RectF()
    private val glowRect = RectF()

    private var song: KaraokeSong? = null
    private var positionMs = 0.0

    // -- Display-only state. --

    private var lowKey = 55
    private var highKey = 79

    // The "now" dot glides between target keys instead of snapping per note.
    private var dotKey = Float.NaN

    // 0..1 pulse that snaps high when a beat lands, then decays — the dot breathes
    // with the tempo rather than staying static.
    private var pulse = 0f
    private var lastPos = 0.0
    private var beatCursor = 0
    private var lastFrameMs = 0L

    fun setSong(s: KaraokeSong?) {
        song = s
        // A new song restarts the beat search, and the dot snaps to its first key instead of
        // gliding from the old song's pitch.
        beatCursor = 0
        dotKey = Float.NaN
        val keys = s?.melodyNotes?.map { it.key } ?: emptyList()
        if (keys.isNotEmpty()) {
            // Pad two keys each side and keep at least an octave. For example, keys 60..64 give
            // low 58 and high max(66, 70) = 70.
            lowKey = keys.min() - 2
            highKey = maxOf(keys.max() + 2, lowKey + 12)
        }
        invalidate()
    }

    fun update(positionMs: Double) {
        this.positionMs = positionMs
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val s = song ?: return
        val now = SystemClock.uptimeMillis()
        // The first frame gets dt = 0 so the pulse and glide don't jump. After that, dt is capped
        // at 0.1 s, so a stalled or paused view resumes smoothly.
        val dt = if (lastFrameMs == 0L) 0f
        else (((now - lastFrameMs) / 1000f).coerceAtMost(0.1f))
        lastFrameMs = now
        // Read positionMs once so every layer of this frame uses the same time.
        val pos = positionMs

        followBeats(s, pos, dt)

        // Stay hidden until INTRO_LEAD_MS before the first lyric line. Songs without
        // lyric lines always show the guide.
        val intro = s.lines.firstOrNull()?.startMs
        if (intro != null && pos < intro - INTRO_LEAD_MS) return

        val w = width.toFloat()
        val h = height.toFloat()
        val top = h * 0.16f
        val bottom = h * 0.54f
        val nowX = w * 0.22f                      // the playhead: ~a fifth from the left
        // Both time windows span the full width. For example, w = 1080 gives 5400 / 1080 = 5 ms
        // per px, and the 1200 ms behind takes 240 px, close to nowX = 237.6.
        val msPerPx = (BEHIND_MS + AHEAD_MS) / w.toDouble()
        // maxOf guards against a zero key span. setSong already keeps the span at 12 or more when
        // a song has notes.
        val rowH = (bottom - top) / maxOf(highKey - lowKey, 1)

        // A soft lane panel behind the strip.
        rect.set(0f, top - rowH, w, bottom + rowH)
        canvas.drawRoundRect(rect, 12f * density, 12f * density, lane)

        val tickBottom = bottom + rowH
        val tickHigh = rowH * 2.2f
        val tickLow = rowH * 1.1f

        // Beat grid ticks: faint verticals that give the strip a musical, rhythmic feel.
        run {
            // binarySearch returns -(insertion point) - 1 on a miss, so this gives the first beat
            // at or after the window's left edge. beatMs must be ascending.
            var i = s.beatMs.binarySearch(pos - BEHIND_MS).let { if (it < 0) -it - 1 else it }
            val end = pos + AHEAD_MS
            while (i < s.beatMs.size && s.beatMs[i] <= end) {
                val x = xAt(nowX, pos, msPerPx, s.beatMs[i])
                val h2 = if (s.beatStrength[i] >= 0.9f) tickHigh else tickLow
                canvas.drawRect(x - density, tickBottom - h2, x + density, tickBottom, tick)
                i++
            }
        }

        val notes = s.melodyNotes
        val winStart = pos - BEHIND_MS
        val winEnd = pos + AHEAD_MS
        // Note height follows row height, but it stays between 9 and 18 dp at any key span.
        val noteH = (rowH * 0.8f).coerceIn(9f * density, 18f * density)
        val r = noteH / 2f
        // Start from notes still ending inside the window, so long notes entering from the left
        // are drawn. The loop then stops at the first start past winEnd, so notes must be ordered
        // by both end and start.
        var i = firstEndingAfter(notes, winStart)
        var activeNote: MelodyNote? = null
        while (i < notes.size && notes[i].startMs <= winEnd) {
            val n = notes[i]
            val y = yAt(bottom, rowH, n.key.toFloat())
            rect.set(xAt(nowX, pos, msPerPx, n.startMs), y - r,
                xAt(nowX, pos, msPerPx, n.endMs), y + r)
            when {
                pos >= n.startMs && pos < n.endMs -> {
                    // Fill the note as it's being sung (progress toward the playhead).
                    val px = xAt(nowX, pos, msPerPx, pos)
                    canvas.drawRoundRect(rect, r, r, upcoming)
                    // The sung fill never extends past the note's own right end.
                    val fill = RectF(rect.left, rect.top, minOf(px, rect.right), rect.bottom)
                    // Layered glow around the sung portion.
                    for (k in 3 downTo 1) {
                        val sp = 3f * k * density
                        glowRect.set(fill.left - sp, fill.top - sp, fill.right + sp, fill.bottom + sp)
                        canvas.drawRoundRect(glowRect, r + sp, r + sp, activeGlow)
                    }
                    canvas.drawRoundRect(fill, r, r, active)
                    activeNote = n
                }
                n.endMs <= pos -> canvas.drawRoundRect(rect, r, r, past)
                else -> canvas.drawRoundRect(rect, r, r, upcoming)
            }
            i++
        }

        // "now" playhead: a luminous magenta band that breathes on the beat.
        val lineW = (2.5f + 4f * pulse) * density
        // Glow alpha runs from 40 at pulse 0 up to 110 at pulse 1.
        nowGlow.alpha = (40 + 70 * pulse).toInt()
        for (k in 3 downTo 1) {
            canvas.drawRect(nowX - k * lineW, top - rowH, nowX + k * lineW, bottom + rowH, nowGlow)
        }
        canvas.drawRect(nowX - lineW / 2f, top - rowH, nowX + lineW / 2f, bottom + rowH, nowLine)

        // Pitch dot at the playhead, gliding between adjacent notes, pulsing with the
        // beat and glowing brighter while a note is actually being sung.
        val targetKey = activeNote?.key?.toFloat()
            ?: notes.getOrNull(firstEndingAfter(notes, pos))?.key?.toFloat()
        if (targetKey != null) {
            dotKey = if (dotKey.isNaN()) targetKey
            else dotKey + (targetKey - dotKey) * minOf(1f, 14f * dt)
            // The radius never drops below 5 dp, even on very short rows.
            val base = maxOf(rowH * 0.7f + 5f * density * pulse, 5f * density)
            canvas.drawCircle(nowX, yAt(bottom, rowH, dotKey), base * 2.2f, nowGlow)
            canvas.drawCircle(nowX, yAt(bottom, rowH, dotKey), base * 1.6f, nowGlow)
            canvas.drawCircle(nowX, yAt(bottom, rowH, dotKey), base,
                if (activeNote != null) active else dot)
        }
    }

    /**
     * Higher keys sit higher on screen; lowKey lies on the bottom edge.
     */
    private fun yAt(bottom: Float, rowH: Float, key: Float): Float = bottom - (key - lowKey) * rowH

    private fun xAt(nowX: Float, nowMs: Double, msPerPx: Double, ms: Double): Float =
        (nowX + (ms - nowMs) / msPerPx).toFloat()

    private fun followBeats(s: KaraokeSong, pos: Double, dt: Float) {
        // Pulse decays exponentially and snaps up when a beat lands.
        pulse *= exp(-6f * dt)
        // A jump backwards of more than 500 ms counts as a seek or loop. Resetting to 0 makes the
        // cursor be re-found by binary search below.
        if (pos < lastPos - 500) beatCursor = 0   // seek/loop → resync the cursor
        lastPos = pos
        if (beatCursor == 0) {
            val idx = s.beatMs.binarySearch(pos)
            beatCursor = if (idx < 0) -idx - 1 else idx
        }
        while (beatCursor < s.beatMs.size && s.beatMs[beatCursor] <= pos) {
            // Only beats passed within the last 150 ms raise the pulse. Beats skipped by a larger
            // jump just advance the cursor silently.
            if (pos - s.beatMs[beatCursor] < 150) pulse = maxOf(pulse, s.beatStrength[beatCursor])
            beatCursor++
        }
    }

    // First index whose endMs > ms, by binary search; assumes notes are sorted by end time.
    private fun firstEndingAfter(notes: List<MelodyNote>, ms: Double): Int {
        var lo = 0
        var hi = notes.size
        while (lo < hi) {
            // ushr halves the sum without going negative on Int overflow.
            val mid = (lo + hi) ushr 1
            if (notes[mid].endMs <= ms) lo = mid + 1 else hi = mid
        }
        return lo
    }

    private companion object {
        // How far before the first lyric line the guide is allowed to appear.
        const val INTRO_LEAD_MS = 4000.0
        const val AHEAD_MS = 4200.0   // notes visible ahead of the playhead
        const val BEHIND_MS = 1200.0  // sung material still shown behind the playhead
    }
}
