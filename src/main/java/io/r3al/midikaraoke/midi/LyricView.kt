package io.r3al.midikaraoke.midi

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

/**
 * Karaoke lyric renderer: white text with a black outline on two rows, with the sung part of
 * each line filled cyan syllable by syllable, left to right. Well before the first line it
 * shows the title and artist, and in the last seconds before it a row of countdown dots.
 * Driven each frame by setPositionMs.
 */
class LyricView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * Setting song or positionMs triggers a redraw.
     */
    var song: KaraokeSong? = null; set(v) { field = v; invalidate() }

    /** Current song time in ms. */
    var positionMs: Double = 0.0; set(v) { field = v; invalidate() }

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        color = Color.WHITE
    }
    private val stroke = Paint(fill).apply {
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        color = Color.BLACK
    }
    private val sungColor = Color.rgb(61, 214, 255)

    override fun onDraw(canvas: Canvas) {
        val s = song ?: return
        val lines = s.lines
        val pos = positionMs
        val firstStart = lines.firstOrNull()?.startMs ?: Double.MAX_VALUE
        // More than four seconds before the first line, the intro shows instead. With no lines,
        // firstStart is MAX_VALUE, so the intro always shows.
        if (pos < firstStart - 4000) { drawIntro(canvas, s); return }

        val fontSize = height * 0.085f
        val margin = width * 0.06f
        // The upper row shows even-indexed lines and the lower row odd-indexed ones, each the first
        // that hasn't finished yet; a line waits while the line before it hasn't started.
        for (row in 0..1) {
            // The 150 ms grace keeps a finished line on screen, fully filled, briefly before its
            // row moves on.
            val idx = (row until lines.size step 2).firstOrNull { lines[it].endMs + 150 > pos } ?: continue
            // The idx > 1 check exempts each row's first line, so lines 0 and 1 both show from the
            // start.
            if (lines.getOrNull(idx - 1)?.let { it.startMs > pos } == true && idx > 1) continue
            val y = if (row == 0) height * 0.68f else height * 0.86f
            drawLine(canvas, lines[idx], pos, fontSize, margin, y, alignRight = row == 1)
        }

        // Countdown dots during the last seconds before the first line starts.
        if (pos < firstStart) {
            val untilFirst = firstStart - pos
            if (untilFirst < 4000) {
                // This leaves fill cyan, but drawLine resets it to white before drawing.
                fill.color = sungColor
                val r = fontSize * 0.18f
                // Example: 2500 ms left gives 2 + 1 = 3 dots, and one dot drops each second.
                val count = ((untilFirst / 1000).toInt() + 1).coerceAtMost(4)
                for (i in 0 until count) canvas.drawCircle(margin + r + i * r * 3, height * 0.68f - fontSize * 1.2f, r, fill)
            }
        }
    }

    private fun drawLine(
        c: Canvas, line: LyricLine, t: Double, baseSize: Float, margin: Float, y: Float, alignRight: Boolean,
    ) {
        var size = baseSize
        val text = line.text.trimEnd()
        val maxW = width - margin * 2
        fill.textSize = size
        val measured = fill.measureText(text)
        // Shrinks the font so the trimmed line fits between the margins. For example, 1200 px of
        // text with 1000 px room scales the size by 5/6.
        if (measured > maxW) size *= maxW / measured
        fill.textSize = size; stroke.textSize = size; stroke.strokeWidth = size * 0.12f
        val fullWidth = fill.measureText(text)
        val x = if (alignRight) width - margin - fullWidth else margin

        // Sung width: walk syllables, filling proportionally inside the current syllable.
        var sungWidth = 0f
        var built = ""
        for (syl in line.syllables) {
            if (t >= syl.startMs) {
                val prev = fill.measureText(built)
                built += syl.text
                // Ink excludes trailing spaces, so the fill stops at the glyphs. The following gap
                // is covered at once when the next syllable starts.
                val ink = fill.measureText(built.trimEnd()) - prev
                // This is the elapsed share of the syllable, clamped to 0..1.
                val frac = ((t - syl.startMs) / (syl.endMs - syl.startMs)).coerceIn(0.0, 1.0).toFloat()
                sungWidth = prev + ink * frac
            } else break
        }
        c.drawText(text, x, y, stroke)
        fill.color = Color.WHITE
        c.drawText(text, x, y, fill)
        if (sungWidth > 0) {
            c.save()
            // The clip extends left by the stroke width so glyph overhang before x is recoloured
            // too.
            c.clipRect(x - stroke.strokeWidth, 0f, x + sungWidth, height.toFloat())
            fill.color = sungColor
            c.drawText(text, x, y, fill)
            c.restore()
        }
    }

    private fun drawIntro(c: Canvas, s: KaraokeSong) {
        titlePaint.textSize = height * 0.09f
        artistPaint.textSize = height * 0.05f
        titlePaint.textAlign = Paint.Align.CENTER; artistPaint.textAlign = Paint.Align.CENTER
        val maxW = width * 0.9f
        val titleWidth = titlePaint.measureText(s.title)
        // Only the title is scaled to fit 90% of the width; the artist line is not.
        if (titleWidth > maxW) titlePaint.textSize *= maxW / titleWidth
        c.drawText(s.title, width / 2f, height * 0.45f, titlePaint)
        if (s.artist.isNotEmpty()) c.drawText(s.artist, width / 2f, height * 0.56f, artistPaint)
        if (s.lines.isEmpty()) c.drawText("🎵 Music only", width / 2f, height * 0.66f, artistPaint)
    }

    /**
     * These paints copy fill during construction, so the title starts bold white.
     */
    private val titlePaint = Paint(fill)
    private val artistPaint = Paint(fill).apply {
        typeface = Typeface.SANS_SERIF; color = Color.rgb(204, 204, 204)
    }
}
