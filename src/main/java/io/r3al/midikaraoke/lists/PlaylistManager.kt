package io.r3al.midikaraoke.lists

import android.content.Context
import android.content.SharedPreferences
import io.r3al.midikaraoke.model.ListsState
import io.r3al.midikaraoke.model.Song
import io.r3al.midikaraoke.model.SongList
import io.r3al.midikaraoke.queue.QueueManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Named song lists, persisted to their own preferences file. Adding the same
 * song twice to one list is a no-op.
 */
object PlaylistManager {
    private const val PREFS = "karaoke_lists"
    private const val KEY_STATE = "state"
    private const val MAX_LISTS = 100
    private const val MAX_SONGS_PER_LIST = 500
    private const val MAX_NAME_LENGTH = 40

    private val lock = Any()
    private val lists = mutableListOf<SongList>()
    private val _state = MutableStateFlow(ListsState())
    val state: StateFlow<ListsState> = _state.asStateFlow()

    // Ids of songs that are no longer in the library. They stay in their
    // lists, but are skipped when a list is played.
    private val unavailable = mutableSetOf<String>()

    private val json = Json { ignoreUnknownKeys = true }
    /**
     * init sets this without holding the lock.
     */
    @Volatile
    private var prefs: SharedPreferences? = null
    private var counter = 0

    @Serializable
    private data class Persisted(
        val lists: List<SongList> = emptyList(),
        val unavailable: List<String> = emptyList(),
        val counter: Int = 0
    )

    fun init(context: Context) {
        if (prefs != null) return
        val loaded = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = loaded
        /**
         * With no stored state, or state that fails to decode, the lists start empty and the next
         * change overwrites what was stored.
         */
        val raw = loaded.getString(KEY_STATE, null) ?: return
        val persisted = try {
            json.decodeFromString(Persisted.serializer(), raw)
        } catch (e: Exception) {
            return
        }
        synchronized(lock) {
            lists.clear()
            lists.addAll(persisted.lists)
            unavailable.clear()
            unavailable.addAll(persisted.unavailable)
            // The counter is restored so ids of deleted lists are never issued again.
            counter = persisted.counter
        }
        /**
         * Freshly loaded state is only published, not written back.
         */
        emit(persist = false)
    }

    fun get(listId: String): SongList? = synchronized(lock) { lists.find { it.id == listId } }

    fun isSaved(songId: String): Boolean =
        synchronized(lock) { lists.any { list -> list.songs.any { it.id == songId } } }

    /** Creates a list (an existing name returns that list's id). Optionally adds a song to it. Returns its id. */
    fun create(name: String, song: Song? = null): String? {
        val clean = cleanName(name) ?: return null
        val id = synchronized(lock) {
            val existing = lists.find { it.name.equals(clean, ignoreCase = true) }
            if (existing != null) existing.id
            else {
                // The list cap applies only to new names; a name matching an existing list still
                // returns its id when full.
                if (lists.size >= MAX_LISTS) return null
                "l${++counter}".also { lists.add(SongList(it, clean)) }
            }
        }
        // For a new list, add always succeeds because the list is empty, so the new list is
        // emitted and persisted either way.
        if (song != null) add(id, song) else emit()
        return id
    }

    /** Adds a song to a list (deduped); updates in place and persists. */
    fun add(listId: String, song: Song) {
        // Stored entries never carry who queued them or a queue id, so neither reaches the
        // persisted JSON.
        val entry = song.copy(addedBy = "", queueId = "")
        synchronized(lock) {
            val i = lists.indexOfFirst { it.id == listId }
            if (i < 0) return
            val list = lists[i]
            if (list.songs.any { it.id == entry.id }) return
            if (list.songs.size >= MAX_SONGS_PER_LIST) return
            lists[i] = list.copy(songs = list.songs + entry)
        }
        emit()
    }

    fun remove(listId: String, songId: String) {
        synchronized(lock) {
            val i = lists.indexOfFirst { it.id == listId }
            if (i < 0) return
            lists[i] = lists[i].copy(songs = lists[i].songs.filter { it.id != songId })
        }
        emit()
    }

    fun rename(listId: String, name: String) {
        val clean = cleanName(name) ?: return
        synchronized(lock) {
            val i = lists.indexOfFirst { it.id == listId }
            if (i < 0) return
            lists[i] = lists[i].copy(name = clean)
        }
        emit()
    }

    fun delete(listId: String) {
        synchronized(lock) { lists.removeAll { it.id == listId } }
        emit()
    }

    /**
     * Fills the queue with the list's available songs (optionally shuffled).
     * Returns how many were queued.
     */
    fun play(listId: String, shuffle: Boolean): Int {
        val songs: List<Song>
        synchronized(lock) {
            val list = lists.find { it.id == listId } ?: return 0
            songs = list.songs.filter { it.id !in unavailable }
        }
        val ordered = if (shuffle) songs.shuffled() else songs
        // The queue is filled outside the lock.
        ordered.forEach { QueueManager.add(it) }
        return ordered.size
    }

    /**
     * Marks every saved song that [inLibrary] rejects as unavailable. Such
     * songs stay in their lists but are skipped by [play].
     */
    fun syncWithLibrary(inLibrary: (String) -> Boolean) {
        synchronized(lock) {
            val saved = lists.flatMap { it.songs }.map { it.id }.toSet()
            val nowUnavailable = saved.filterNot { id -> inLibrary(id) }.toSet()
            // An unchanged set returns early, skipping the state update and the preferences write.
            if (nowUnavailable == unavailable) return
            unavailable.clear()
            unavailable.addAll(nowUnavailable)
        }
        emit()
    }

    private fun cleanName(name: String): String? {
        // For example, "  My   Songs " becomes "My Songs"; the 40-character cut happens after
        // whitespace is collapsed, and whitespace-only names give null.
        val clean = name.trim().replace(Regex("\\s+"), " ").take(MAX_NAME_LENGTH)
        return clean.ifEmpty { null }
    }

    private fun emit(persist: Boolean = true) {
        // The snapshots, the flow update and the write all happen under the lock, so an older
        // snapshot is never published or saved after a newer one.
        synchronized(lock) {
            // Drop ids of songs no longer in any list.
            val present = lists.flatMap { it.songs }.map { it.id }.toSet()
            // Pruning here means remove and delete never have to touch the unavailable set
            // themselves.
            unavailable.retainAll(present)
            val published = ListsState(lists = lists.toList(), unavailable = unavailable.toList())
            _state.value = published
            if (persist) {
                // Before init, prefs is null, so changes are published but not saved.
                val persisted = Persisted(lists = published.lists, unavailable = published.unavailable, counter = counter)
                prefs?.edit()?.putString(KEY_STATE, json.encodeToString(Persisted.serializer(), persisted))?.apply()
            }
        }
    }
}
