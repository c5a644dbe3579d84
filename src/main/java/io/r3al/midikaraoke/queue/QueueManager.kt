package io.r3al.midikaraoke.queue

import android.content.Context
import android.content.SharedPreferences
import io.r3al.midikaraoke.model.QueueState
import io.r3al.midikaraoke.model.Song
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Holds the karaoke queue for the whole process.
 *
 * **State** ([state]): "now playing" / "up next" song queues plus playback
 * flags and per-song settings.
 *
 * **Controls** ([controls]): a one-shot command stream ([Control]) —
 * PLAY / PAUSE / SKIP / RESTART / STOP. A SharedFlow, not state, so each
 * command is delivered once instead of being replayed.
 *
 * Emits a fresh [state] snapshot after every mutation.
 * Persisted to SharedPreferences as kotlinx JSON so the queue survives process death.
 */
object QueueManager {
    enum class Control { PLAY, PAUSE, RESTART, STOP, SKIP }

    // Per-song playback limits: key offset and tempo (100 = normal)
    private const val MIN_TEMPO = 70
    private const val MAX_TEMPO = 130
    private const val TEMPO_STEP = 5
    private const val MAX_KEY = 6

    // Selectable backgrounds; the first one is the default.
    private val BACKGROUNDS = listOf("auto", "orbs", "scenery")

    private val lock = Any()
    private val counter = AtomicInteger(0)
    private val upNext = ArrayDeque<Song>()
    private var nowPlaying: Song? = null
    private var paused = false
    private var countdown = 0
    private var score = 0
    private var key = 0
    private var tempo = 100
    private var melody = true
    private var background = BACKGROUNDS.first()
    private val _state = MutableStateFlow(QueueState())
    val state: StateFlow<QueueState> = _state.asStateFlow()

    /**
     * The extra buffer lets tryEmit succeed without suspending while collectors catch up. When all
     * 8 slots are full, tryEmit returns false and that command is dropped.
     */
    private val _controls = MutableSharedFlow<Control>(extraBufferCapacity = 8)
    val controls: SharedFlow<Control> = _controls.asSharedFlow()

    private val json = Json { ignoreUnknownKeys = true }
    private const val PREFS = "karaoke_queue"
    private const val KEY_STATE = "state"
    // Set once by init(); @Volatile for visibility across threads.
    @Volatile private var prefs: SharedPreferences? = null
    // Last JSON written by persist(), used to skip identical writes.
    @Volatile private var lastPersisted: String? = null

    /** Opens the preferences and restores the persisted queue. Later calls
     * do nothing. */
    fun init(context: Context) {
        if (prefs != null) return // already initialized for this process
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs?.getString(KEY_STATE, null) ?: return
        val p = try {
            json.decodeFromString(Persisted.serializer(), raw)
        } catch (e: Exception) {
            return // unreadable state — keep the defaults
        }
        synchronized(lock) {
            nowPlaying = p.nowPlaying
            upNext.clear()
            upNext.addAll(p.upNext)
            // Restoring the counter keeps new "q" ids from colliding with restored entries. For
            // example, a saved counter of 7 makes the next add "q8".
            counter.set(p.counter)
            // Keep the saved background only if it is still a known option,
            // else fall back to the default
            background = p.background.takeIf { it in BACKGROUNDS } ?: BACKGROUNDS.first()
            // Playback flags are not persisted, so a restored queue always starts unpaused with no
            // countdown.
            paused = false
            countdown = 0
        }
        emit()
    }

    // The snapshot, the duplicate check and the write share the lock, so an older encoding is
    // never written after a newer one.
    private fun persist(): Unit = synchronized(lock) {
        val p = prefs ?: return
        val persisted = Persisted(nowPlaying, upNext.toList(), counter.get(), background)
        val encoded = json.encodeToString(Persisted.serializer(), persisted)
        // The persisted shape leaves out paused, countdown, score, key, tempo and melody, so
        // changing only those produces identical JSON and no write.
        if (encoded == lastPersisted) return
        lastPersisted = encoded
        p.edit().putString(KEY_STATE, encoded).apply()
    }

    fun control(command: Control) {
        _controls.tryEmit(command)
    }

    /**
     * Because synchronized is inline, this return leaves setPaused itself and skips the trailing
     * emit(), so an unchanged value publishes no new state. The other setters rely on the same
     * rule.
     */
    fun setPaused(value: Boolean): Unit = synchronized(lock) {
        if (paused == value) return
        paused = value
    }.also { emit() }

    fun setCountdown(seconds: Int): Unit = synchronized(lock) {
        if (countdown == seconds) return
        countdown = seconds
    }.also { emit() }

    fun setScore(value: Int): Unit = synchronized(lock) {
        if (score == value) return
        score = value
    }.also { emit() }

    fun adjustKey(delta: Int): Unit = synchronized(lock) {
        val k = (key + delta).coerceIn(-MAX_KEY, MAX_KEY)
        if (k == key) return
        key = k
    }.also { emit() }

    fun adjustTempo(delta: Int): Unit = synchronized(lock) {
        // delta counts steps, not percent. From 125, +1 gives 130; another +1 stays clamped at 130
        // and emits nothing.
        val t = (tempo + delta * TEMPO_STEP).coerceIn(MIN_TEMPO, MAX_TEMPO)
        if (t == tempo) return
        tempo = t
    }.also { emit() }

    fun toggleMelody() = synchronized(lock) { melody = !melody }.also { emit() }

    fun cycleBackground() = synchronized(lock) {
        // Wraps around, e.g. "scenery" (index 2) becomes (2+1)%3 = 0, "auto".
        background = BACKGROUNDS[(BACKGROUNDS.indexOf(background) + 1) % BACKGROUNDS.size]
    }.also { emit() }

    /**
     * Callers must already hold lock.
     */
    private fun resetSongSettings() {
        key = 0
        tempo = 100
        melody = true
    }

    /** Queue [song]; it becomes "now playing" at once when nothing is
     * playing. Returns the copy stamped with a fresh per-entry queue id. */
    fun add(song: Song): Song {
        // The id is taken outside the lock; AtomicInteger still gives concurrent adds distinct
        // ids.
        val stamped = song.copy(queueId = "q${counter.incrementAndGet()}")
        synchronized(lock) {
            if (nowPlaying == null) {
                nowPlaying = stamped
                // Settings reset only when the song starts playing, not when it is merely queued.
                resetSongSettings()
            } else {
                upNext.addLast(stamped)
            }
        }
        emit()
        return stamped
    }

    fun advance() {
        synchronized(lock) {
            // With an empty upNext, nothing is playing afterwards.
            nowPlaying = upNext.removeFirstOrNull()
            paused = false
            countdown = 0
            score = 0
            resetSongSettings()
        }
        emit()
    }

    fun remove(queueId: String) {
        // Only upNext is searched; the now-playing song is never removed here.
        synchronized(lock) { upNext.removeAll { it.queueId == queueId } }
        emit()
    }

    fun clear() {
        synchronized(lock) {
            nowPlaying = null
            upNext.clear()
            paused = false
            countdown = 0
            score = 0
            resetSongSettings()
        }
        emit()
    }

    /** The persisted shape of the queue. */
    @Serializable
    private data class Persisted(
        val nowPlaying: Song? = null,
        val upNext: List<Song> = emptyList(),
        val counter: Int = 0,
        val background: String = BACKGROUNDS.first(),
    )

    private fun emit() {
        // Published under the lock, so an older snapshot can't overwrite a newer one.
        synchronized(lock) {
            _state.value = QueueState(
                nowPlaying = nowPlaying,
                upNext = upNext.toList(),
                paused = paused,
                countdown = countdown,
                score = score,
                key = key,
                tempo = tempo,
                melody = melody,
                background = background,
            )
        }
        persist()
    }
}
