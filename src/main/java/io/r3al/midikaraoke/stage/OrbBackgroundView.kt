/*
 * Draws a full-screen animated backdrop of six coloured gaussian blobs on the GL thread, steered
 * by playback state that another thread pushes in through update. The view keeps the song,
 * position and playing flag in volatile fields, and the renderer reads them once per frame in
 * follow. follow decays and retriggers a beat pulse, eases an energy level toward the density of
 * recent note onsets, and advances a phase clock. onDrawFrame turns phase and pulse into orb
 * centres, radii and colours, uploads them as uniforms and draws one quad whose fragment shader
 * sums the blobs over a gradient. The surface buffer is half the view size and is scaled up for
 * display.
 */
package io.r3al.midikaraoke.stage

import android.content.Context
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.SystemClock
import android.util.AttributeSet
import android.util.Log
import io.r3al.midikaraoke.midi.KaraokeSong
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Animated orb background: orbs that orbit slowly, pulse on every beat and
 * swell with the density of recent note onsets. Driven each frame by the
 * state passed to [update]. Falls back to an ambient drift when no song is
 * playing.
 *
 * Rendering: one GLES2 fragment-shader pass with gaussian splats, at half
 * resolution.
 */
class OrbBackgroundView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : GLSurfaceView(context, attrs) {

    private val renderer = OrbRenderer()

    /**
     * Written by update on the caller's thread and read on the GL thread. Each field is read on
     * its own, so one frame may see a new song with an old position.
     */
    @Volatile private var song: KaraokeSong? = null
    @Volatile private var positionMs = 0.0
    @Volatile private var playing = false

    init {
        setEGLContextClientVersion(2)
        setRenderer(renderer)
        // Continuous mode keeps the ambient drift animating even when update is never called.
        renderMode = RENDERMODE_CONTINUOUSLY
    }

    /** Feeds the playback state used by the following frames. */
    fun update(song: KaraokeSong?, positionMs: Double, playing: Boolean) {
        this.song = song
        this.positionMs = positionMs
        this.playing = playing
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Halves the render buffer, so a 1080x2340 view renders at 540x1170. coerceAtLeast keeps a
        // 1-pixel side from becoming 0.
        if (w > 0 && h > 0) holder.setFixedSize((w / 2).coerceAtLeast(1), (h / 2).coerceAtLeast(1))
    }

    private inner class OrbRenderer : Renderer {
        /**
         * x is pre-multiplied by the aspect ratio, so the shader measures distance in units of
         * height and the blobs stay round.
         */
        private val orbs = FloatArray(ORBS * 3)    // x(aspectX), y, radius
        private val colors = FloatArray(ORBS * 3)
        private var width = 1
        private var height = 1

        private var phase = 0.0              // time integrated through energy
        private var energy = 0.2             // eased toward the onset-density target
        private var pulse = 0.0
        private var lastPos = 0.0
        private var lastSong: KaraokeSong? = null
        /**
         * Index of the next beat in beatMs not yet passed. The binary search and forward scan
         * assume beatMs is sorted ascending.
         */
        private var beatCursor = 0
        private var lastFrameNs = 0L

        /**
         * Two triangles as a strip covering clip space. glVertexAttribPointer needs a direct
         * buffer in native byte order, and position(0) rewinds it after the put.
         */
        private val quad: FloatBuffer = ByteBuffer.allocateDirect(8 * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
                put(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)); position(0)
            }

        // Palette stops the orbs cycle through.
        private val stops = arrayOf(
            floatArrayOf(0.55f, 0.36f, 0.96f),  // violet
            floatArrayOf(0.24f, 0.84f, 1.0f),   // cyan
            floatArrayOf(1.0f, 0.36f, 0.7f),    // magenta
        )

        private var program = 0
        /**
         * Locations belong to the program built in onSurfaceCreated and are fetched again whenever
         * the surface is recreated.
         */
        private var uRes = 0; private var uOrbs = 0; private var uColors = 0; private var uGlow = 0

        override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
            program = buildProgram(VERTEX, FRAGMENT)
            uRes = GLES20.glGetUniformLocation(program, "uRes")
            uOrbs = GLES20.glGetUniformLocation(program, "uOrbs")
            uColors = GLES20.glGetUniformLocation(program, "uColors")
            uGlow = GLES20.glGetUniformLocation(program, "uGlow")
            lastFrameNs = SystemClock.elapsedRealtimeNanos()
        }

        override fun onSurfaceChanged(gl: GL10?, w: Int, h: Int) {
            width = w; height = h
            GLES20.glViewport(0, 0, w, h)
        }

        override fun onDrawFrame(gl: GL10?) {
            val nowNs = SystemClock.elapsedRealtimeNanos()
            // A 300 ms stall counts as 0.1 s, so the orbs do not jump.
            val dt = min((nowNs - lastFrameNs) / 1e9, 0.1)   // clamp — no fast-forward on a stall
            lastFrameNs = nowNs
            follow(dt)

            val aspect = width.toFloat() / height
            for (i in 0 until ORBS) {
                val s = i.toDouble()
                // Each orb orbits at its own frequency. Centres stay within 0.08 to 0.92 across
                // and 0.12 to 0.88 up, before the aspect scaling.
                val ox = 0.5 + 0.42 * sin(phase * (0.23 + i * 0.05) + s * 1.7)
                val oy = 0.5 + 0.38 * cos(phase * (0.29 + i * 0.04) + s * 2.3)
                orbs[i * 3 + 0] = (ox * aspect).toFloat()
                orbs[i * 3 + 1] = oy.toFloat()
                // At rest the radius is 0.15 to 0.25, and a beat of strength 1 adds 0.09.
                orbs[i * 3 + 2] = (0.20 + 0.05 * sin(phase * 0.5 + s * 3.1) + pulse * 0.09).toFloat()
                // Orbs sit evenly around the colour cycle at i/6, and the whole cycle shifts 0.01
                // per unit of phase. phase never goes negative, so the value stays in [0,1).
                palette((s / ORBS + phase * 0.01) % 1.0, colors, i * 3)
            }

            GLES20.glUseProgram(program)
            GLES20.glUniform2f(uRes, width.toFloat(), height.toFloat())
            GLES20.glUniform3fv(uOrbs, ORBS, orbs, 0)
            GLES20.glUniform3fv(uColors, ORBS, colors, 0)
            // When idle, with pulse 0 and energy near 0.15, the glow is about 0.545.
            GLES20.glUniform1f(uGlow, (0.5 + pulse * 0.6 + energy * 0.3).toFloat())

            val aPos = GLES20.glGetAttribLocation(program, "aPos")
            GLES20.glEnableVertexAttribArray(aPos)
            GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, quad)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        }

        // Advances pulse, energy and phase from the current playback position.
        private fun follow(dt: Double) {
            val s = song
            val posMs = positionMs
            // The pulse decays as e^(-5 dt) and halves in about 0.14 s.
            pulse *= exp(-dt * 5.0)
            val target: Double
            if (s != null && playing) {
                // Seeks again when the song changes or the position moves back more than 500 ms.
                // Forward jumps are handled by the while loop below.
                if (s !== lastSong || posMs < lastPos - 500) {
                    val i = s.beatMs.binarySearch(posMs)
                    // binarySearch returns the match index or -(insertion point)-1. For beats
                    // [0,500,1000] at 700 it returns -3, giving a cursor of 2.
                    beatCursor = if (i < 0) (-i - 1) else i
                    lastSong = s
                }
                while (beatCursor < s.beatMs.size && s.beatMs[beatCursor] <= posMs) {
                    // Only beats passed within the last 150 ms flash, so beats skipped by a
                    // forward seek are consumed silently. max keeps a stronger pulse that is
                    // already running.
                    if (posMs - s.beatMs[beatCursor] < 150) pulse = max(pulse, s.beatStrength[beatCursor].toDouble())
                    beatCursor++
                }
                // Counts onsets in [posMs-1000, posMs), which assumes onsetMs is sorted. 12 onsets
                // give 0.4, 45 give 1.0 and none give 0.1.
                target = (countIn(s.onsetMs, posMs - 1000, posMs) / 30.0).coerceIn(0.1, 1.0)
                // Followed only while playing, so a reset to the start while stopped or paused
                // still counts as a jump back when the song plays again.
                lastPos = posMs
            } else {
                target = 0.15
            }
            // Moves energy 2·dt of the remaining gap each frame, about 3.3% at 60 fps, for a time
            // constant near 0.5 s.
            energy += (target - energy) * min(1.0, 2.0 * dt)
            // Phase advances at 0.84 per second when idle and up to 2.2 per second at full energy.
            phase += dt * (0.6 + energy * 1.6)
        }

        // Minimal typed-array search helpers (no boxing, the hot loop).
        private fun lowerBound(a: DoubleArray, v: Double): Int {
            var lo = 0; var hi = a.size
            // Returns the first index whose value is >= v, or size if every value is smaller. ushr
            // keeps the midpoint from overflowing.
            while (lo < hi) { val mid = (lo + hi) ushr 1; if (a[mid] < v) lo = mid + 1 else hi = mid }
            return lo
        }
        /**
         * lowerBound(to) minus lowerBound(from) counts values v with from <= v < to.
         */
        private fun countIn(sorted: DoubleArray, from: Double, to: Double) =
            lowerBound(sorted, to) - lowerBound(sorted, from)

        // Palette cycle across the three scheme colors, wrapping.
        private fun palette(x: Double, dst: FloatArray, at: Int) {
            val t = x * 3
            // For x = 0.5, t = 1.5 gives i = 1 and f = 0.5, halfway from cyan to magenta. Segment
            // 2 blends back to violet, and the clamp turns x = 1.0 into segment 2 with f = 1.
            val i = t.toInt().coerceIn(0, 2)
            val f = (t - i).toFloat()
            val a = stops[i]; val b = stops[(i + 1) % 3]
            for (k in 0..2) dst[at + k] = a[k] + (b[k] - a[k]) * f
        }

        private fun compileShader(type: Int, src: String): Int {
            val shader = GLES20.glCreateShader(type)
            GLES20.glShaderSource(shader, src)
            GLES20.glCompileShader(shader)
            val ok = IntArray(1)
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, ok, 0)
            if (ok[0] == 0) Log.e(TAG, "shader: " + GLES20.glGetShaderInfoLog(shader))
            return shader
        }

        private fun buildProgram(vs: String, fs: String): Int {
            val prog = GLES20.glCreateProgram()
            GLES20.glAttachShader(prog, compileShader(GLES20.GL_VERTEX_SHADER, vs))
            GLES20.glAttachShader(prog, compileShader(GLES20.GL_FRAGMENT_SHADER, fs))
            GLES20.glLinkProgram(prog)
            return prog
        }
    }

    companion object {
        /**
         * Must equal the array sizes and loop bound of 6 hard-coded in FRAGMENT.
         */
        private const val ORBS = 6

        private const val TAG = "OrbBackground"

        /**
         * Maps clip coordinates from -1..1 to UVs from 0..1.
         */
        private const val VERTEX = """
            attribute vec2 aPos;
            varying vec2 vUv;
            void main() {
                vUv = aPos * 0.5 + 0.5;
                gl_Position = vec4(aPos, 0.0, 1.0);
            }
        """

        /**
         * Blends a navy-to-purple gradient, adds each orb as colour·exp(-d²/r²)·glow, then dims
         * toward the edges by up to about 25% in the corners.
         */
        private const val FRAGMENT = """
            precision mediump float;
            uniform vec2 uRes;
            uniform vec3 uOrbs[6];    // x (aspect units), y, radius
            uniform vec3 uColors[6];
            uniform float uGlow;
            varying vec2 vUv;
            void main() {
                float aspect = uRes.x / uRes.y;
                vec2 p = vec2(vUv.x * aspect, vUv.y);
                vec3 col = mix(vec3(0.03, 0.04, 0.12), vec3(0.17, 0.05, 0.25), vUv.x * 0.6 + vUv.y * 0.4);
                for (int i = 0; i < 6; i++) {
                    vec2 d = p - uOrbs[i].xy;
                    float r = uOrbs[i].z;
                    col += uColors[i] * exp(-dot(d, d) / (r * r)) * uGlow;
                }
                col *= 1.0 - 0.35 * length(vUv - 0.5);
                gl_FragColor = vec4(col, 1.0);
            }
        """
    }
}
