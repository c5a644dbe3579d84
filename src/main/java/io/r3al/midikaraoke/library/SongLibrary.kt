package io.r3al.midikaraoke.library

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.util.Log

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.execSQL

import io.r3al.midikaraoke.midi.KaraokeSong
import io.r3al.midikaraoke.model.Artist
import io.r3al.midikaraoke.model.ImportState
import io.r3al.midikaraoke.model.Song

import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.text.Normalizer
import java.util.zip.ZipFile

import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

private const val TAG = "SongLibrary"

/**
 * The song library and its import state.
 *
 * Local song library on SQLite (FTS5) via the bundled AndroidX SQLite driver.
 * Song files live as {id}.{ext} in filesDir/songs/. Calls are synchronous:
 * make them off the main thread.
 */
object SongLibrary {

    class Entry(
        val id: String,
        val title: String,
        val artist: String,
        val ext: String,
        val lyrics: Int = 2 // 2 timed lyric events, 1 .kar text lyrics, 0 music only
    ) {
        val song: Song get() = Song(id, title, artist, musicOnly = lyrics == 0)
    }

    private lateinit var db: SQLiteConnection
    private lateinit var songsDir: File
    /**
     * This must be assigned before an import runs. Its contents are deleted on every link import.
     * Set by open().
     */
    internal lateinit var downloadsDir: File
    // Not tied to any Activity; runs link imports.
    private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Any()

    private val _count = MutableStateFlow(0)
    val count: StateFlow<Int> = _count.asStateFlow()

    internal val _import = MutableStateFlow(ImportState())
    val importState: StateFlow<ImportState> = _import.asStateFlow()

    // Schema changes go in dedicated migrateVN() functions; BOTH fresh installs and
    // upgrades run through them via createSchema().
    private const val SCHEMA_VERSION = 2

    // ---- lifecycle ----

    fun init(context: Context) {
        if (::db.isInitialized) return
        open(context.filesDir, File(context.cacheDir, "downloads"))
    }

    internal fun open(dir: File, downloads: File = File(dir, "downloads")): Int = synchronized(lock) {
        if (::db.isInitialized) db.close()
        songsDir = File(dir, "songs").apply { mkdirs() }
        downloadsDir = downloads

        val driver = BundledSQLiteDriver()
        db = driver.open(File(dir, "library.db").path)
        db.execSQL("PRAGMA journal_mode = WAL")
        createSchema()

        migrateTsv(File(dir, "library.tsv"))
        refreshCount()
        Log.i(TAG, "library: ${_count.value} songs")
    }

    // Checks PRAGMA user_version and applies only pending migrations. A fresh install
    // (version 0) gets every migration run in order, so there is exactly one code path
    // for both new and existing installs.
    private fun createSchema() {
        val current = db.prepare("PRAGMA user_version").use {
            it.step()
            it.getLong(0).toInt()
        }
        if (current < 1) createV1()
        if (current < 2) migrateV2()
        db.execSQL("PRAGMA user_version = $SCHEMA_VERSION")
    }

    // v1: the original schema; artist_key arrives in v2.
    private fun createV1() {
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS songs (
                id       TEXT PRIMARY KEY,   -- song-book number, e.g. 007780
                bare_id  TEXT NOT NULL,      -- without leading zeros, for code entry
                title    TEXT NOT NULL,
                artist   TEXT NOT NULL,
                ext      TEXT NOT NULL,
                dup_key  TEXT NOT NULL,      -- normalized "title|artist"
                lyrics   INTEGER NOT NULL,   -- 2 timed lyric events, 1 .kar text lyrics, 0 music only
                source   TEXT NOT NULL,      -- original file name
                added_at INTEGER NOT NULL
            )
            """)
        db.execSQL("CREATE INDEX IF NOT EXISTS songs_bare ON songs(bare_id)")
        db.execSQL("CREATE INDEX IF NOT EXISTS songs_dup ON songs(dup_key)")
        // External-content FTS, mirrored from songs via triggers.
        db.execSQL("""
            CREATE VIRTUAL TABLE IF NOT EXISTS songs_fts USING fts5(
                title, artist, content = 'songs', content_rowid = 'rowid',
                tokenize = 'unicode61 remove_diacritics 2'
            )
            """)
        db.execSQL("""
            CREATE TRIGGER IF NOT EXISTS songs_ai AFTER INSERT ON songs BEGIN
                INSERT INTO songs_fts(rowid, title, artist) VALUES (new.rowid, new.title, new.artist);
            END
            """)
        db.execSQL("""
            CREATE TRIGGER IF NOT EXISTS songs_ad AFTER DELETE ON songs BEGIN
                INSERT INTO songs_fts(songs_fts, rowid, title, artist) VALUES ('delete', old.rowid, old.title, old.artist);
            END
            """)
        db.execSQL("""
            CREATE TRIGGER IF NOT EXISTS songs_au AFTER UPDATE ON songs BEGIN
                INSERT INTO songs_fts(songs_fts, rowid, title, artist) VALUES ('delete', old.rowid, old.title, old.artist);
                INSERT INTO songs_fts(rowid, title, artist) VALUES (new.rowid, new.title, new.artist);
            END
            """)
    }

    // v2: artist browse: a normalized artist key + index, backfilled.
    // Identical on fresh installs, because createSchema runs migrateV2 after createV1.
    private fun migrateV2() {
        db.execSQL("ALTER TABLE songs ADD COLUMN artist_key TEXT NOT NULL DEFAULT ''")
        // Backfill per row through the same normalize() the import path uses afterwards.
        db.execSQL("BEGIN")
        try {
            val rows = db.prepare("SELECT rowid, artist FROM songs").use { st ->
                generateSequence { if (st.step()) st.getLong(0) to st.getText(1) else null }.toList()
            }
            db.prepare("UPDATE songs SET artist_key = ? WHERE rowid = ?").use { st ->
                for ((rowid, artist) in rows) {
                    st.bindText(1, artistKey(artist))
                    st.bindLong(2, rowid)
                    st.step()
                    st.reset()
                }
            }
            db.execSQL("COMMIT")
        } catch (e: Throwable) {
            db.execSQL("ROLLBACK")
            throw e
        }
        db.execSQL("CREATE INDEX IF NOT EXISTS songs_artist ON songs(artist_key)")
    }

    // One-time migration of a legacy TSV index; renaming the file afterwards keeps
    // this from running again.
    private fun migrateTsv(tsv: File) {
        if (!tsv.exists()) return
        var migrated = 0
        db.execSQL("BEGIN")
        try {
            tsv.forEachLine { line ->
                val f = line.split('\t')
                if (f.size >= 4) {
                    insert(id = f[0], title = f[1], artist = f[2], ext = f[3], lyrics = 2, source = "")
                    migrated++
                }
            }
            db.execSQL("COMMIT")
        } catch (e: Throwable) {
            db.execSQL("ROLLBACK"); throw e
        }
        tsv.renameTo(File("${tsv.path}.migrated"))
        Log.i(TAG, "migrated $migrated songs from ${tsv.name}")
    }

    // ---- read ----

    fun get(id: String): Entry? = synchronized(lock) {
        query("SELECT id, title, artist, ext, lyrics FROM songs WHERE id = ?", id).firstOrNull()
    }

    /** Library entry for a typed song code, or null if not in our library. */
    fun byCode(code: String): Entry? {
        val c = code.trim()
        if (c.isEmpty() || !c.all { it.isDigit() }) return null
        return synchronized(lock) { get(c) ?: query(
            "SELECT id, title, artist, ext, lyrics FROM songs WHERE bare_id = ? LIMIT 1", bare(c)).firstOrNull() }
    }

    fun file(id: String): File? = get(id)?.let { File(songsDir, "${it.id}.${it.ext}") }?.takeIf { it.exists() }

    /** Prefix search by song number or by words. */
    fun search(query: String, limit: Int = 60): List<Song> {
        val q = query.trim()
        if (q.isEmpty()) return emptyList()

        if (q.any { !it.isDigit() }) {
            val qn = normalize(q)
            val tokens = qn.split(' ').filter { it.isNotEmpty() }
            if (tokens.isEmpty()) return emptyList()
            val match = tokens.joinToString(" ") { "\"$it\"*" } // AND of prefixes
            val rows = synchronized(lock) { query("""
                SELECT s.id, s.title, s.artist, s.ext, s.lyrics FROM songs_fts f JOIN songs s ON s.rowid = f.rowid
                WHERE songs_fts MATCH ? ORDER BY rank LIMIT 500
                """, match) }
            // Exact title first, then title or artist prefix, title substring, every
            // token starting a title word, the rest; ties go to the shorter title.
            return rows
                .map { r ->
                    val t = normalize(r.title)
                    val a = normalize(r.artist)
                    val score = when {
                        t == qn -> 0
                        t.startsWith(qn) || a == qn || a.startsWith("$qn ") -> 1
                        t.contains(qn) -> 2
                        tokens.all { tok -> t.split(' ').any { it.startsWith(tok) } } -> 3
                        else -> 4
                    }
                    score to r
                }
                .sortedWith(compareBy({ it.first }, { it.second.title.length }))
                .take(limit)
                .map { it.second.song }
        }

        val bare = q.trimStart('0'); val useBare = !q.startsWith('0') && bare.isNotEmpty()
        return synchronized(lock) { query(
            """
            SELECT id, title, artist, ext, lyrics FROM songs
            WHERE id LIKE ?1 || '%' OR (?2 AND bare_id LIKE ?3 || '%')
            ORDER BY bare_id = ?3 DESC, id LIMIT ?4
            """, q, if (useBare) 1L else 0L, bare, limit.toLong()) }.map { it.song }
    }

    // ---- artists ----

    /** Index-backed artist prefix + word-boundary lookup. */
    fun artists(query: String, limit: Int = 3): List<Artist> {
        val q = artistKey(query)
        if (q.all { it.isDigit() || it == ' ' }) return emptyList() // typing a number: song search's job
        return synchronized(lock) { db.prepare("""
            SELECT artist_key, artist, COUNT(*) AS n FROM songs
            WHERE artist_key != '' AND (artist_key LIKE ?1 || '%' OR artist_key LIKE '% ' || ?1 || '%')
            GROUP BY artist_key HAVING n >= 2
            ORDER BY artist_key = ?1 DESC, artist_key LIKE ?1 || '%' DESC, n DESC LIMIT ?2
            """).use { st ->
                st.bindText(1, q); st.bindLong(2, limit.toLong())
                generateSequence { if (st.step()) Artist(st.getText(1), st.getText(0), st.getLong(2).toInt()) else null }.toList()
            } }
    }

    /** Songs for one artist key (from [artists]), ordered by title. */
    fun songsByArtist(key: String, limit: Int = 1000): List<Song> = synchronized(lock) {
        query("SELECT id, title, artist, ext, lyrics FROM songs WHERE artist_key = ? ORDER BY title COLLATE NOCASE LIMIT ?",
            key, limit.toLong())
    }.map { it.song }

    fun random(n: Int = 30): List<Song> = synchronized(lock) {
        query("SELECT id, title, artist, ext, lyrics FROM songs ORDER BY random() LIMIT ?", n.toLong())
    }.map { it.song }

    // ---- import ----

    fun storageRoots(context: Context): List<File> {
        val roots = LinkedHashSet<File>()
        if (Build.VERSION.SDK_INT >= 24) {
            val sm = context.getSystemService(StorageManager::class.java)
            for (vol in sm?.storageVolumes ?: emptyList()) {
                volumeDir(vol)?.let { roots.add(it) }
            }
        }
        // Mounted volumes under /storage, minus the internal `emulated` and `self` entries.
        File("/storage").listFiles()?.filter { it.name != "emulated" && it.name != "self" }?.forEach { roots.add(it) }
        // Primary external storage.
        roots.add(Environment.getExternalStorageDirectory())
        // App-specific import folder.
        context.getExternalFilesDir("import")?.also { it.mkdirs(); roots.add(it) }
        return roots.filter { it.isDirectory && it.canRead() }
    }

    private fun volumeDir(v: StorageVolume): File? = try {
        if (Build.VERSION.SDK_INT >= 30) v.directory
        else v.javaClass.getMethod("getPathFile").invoke(v) as? File
    } catch (e: Exception) { null }

    class Source(val name: String, val size: Long, val folder: String, val folderName: String,
                 val open: () -> InputStream)

    /** Songs found by [scan] (loose files and inside .zip); closing releases the zips. */
    class ScanResult(val sources: List<Source>, private val zips: List<ZipFile>) : Closeable {
        val totalBytes: Long get() = sources.sumOf { it.size }
        override fun close() = zips.forEach { runCatching { it.close() } }
    }

    fun scan(roots: List<File>): ScanResult {
        val sources = ArrayList<Source>()
        val zips = ArrayList<ZipFile>()
        val seen = HashSet<String>() // overlapping roots must not double-import
        for (root in roots) walk(seen, sources, zips, root, 0)
        return ScanResult(sources, zips)
    }

    private fun walk(seen: HashSet<String>, out: MutableList<Source>, zips: MutableList<ZipFile>, dir: File, depth: Int) {
        val kids = dir.listFiles() ?: return
        for (f in kids.sortedBy { it.name }) {
            when {
                f.isDirectory -> {
                    // Skip the root's Android/ folder (app-private data).
                    if (depth == 0 && f.name == "Android") continue
                    if (depth < 8 && !f.name.startsWith(".")) walk(seen, out, zips, f, depth + 1)
                }
                f.extension.lowercase() in SONG_EXTS -> if (seen.add(f.canonicalPath))
                    out.add(Source(f.name, f.length(), dir.path, dir.name) { f.inputStream() })
                f.extension.lowercase() == "zip" -> if (seen.add(f.canonicalPath)) {
                    try {
                        val z = ZipFile(f); zips.add(z)
                        for (e in z.entries().asSequence().filter { !it.isDirectory &&
                                it.name.substringAfterLast('.').lowercase() in SONG_EXTS }.toList()) {
                            val folder = e.name.substringBeforeLast('/', "")
                            // Folder inside the zip, or the zip's own name at its top level.
                            val folderName = folder.substringAfterLast('/').ifEmpty { f.nameWithoutExtension }
                            out.add(Source(e.name.substringAfterLast('/'), e.size, "${f.path}!/$folder", folderName,
                                { z.getInputStream(e) }))
                        }
                    } catch (e: Exception) { Log.w(TAG, "unreadable zip ${f.path}", e) }
                }
            }
        }
    }

    fun freeBytes(): Long = songsDir.usableSpace

    /**
     * Import in one pass: dedup by name, read → unwrap RMID → validate, then write
     * the file + index entry. Runs synchronously; call from a background thread.
     */
    fun import(sources: List<Source>) {
        val total = sources.size
        _import.value = ImportState(true, 0, total, 0, 0, 0, phase = "preparing")

        // Parse all titles/artists up front, then import in title order.
        val raws = sources.map { SongNames.Raw(it.folder, it.folderName, it.name) }
        val metas = SongNames.parseAll(raws)
        val order = sources.indices.sortedBy { metas[it].title }
        val ordered = order.map { sources[it] }
        val orderedMeta = order.map { metas[it] }

        var nextNumber = synchronized(lock) {
            query1Long("SELECT IFNULL(MAX(CAST(id AS INTEGER)), 0) FROM songs")
        } + 1
        // Songs imported this session: dup key → (id, lyric quality), so an identical
        // song isn't kept twice and a better file can still replace one listed earlier.
        val seenSong = HashMap<String, Pair<String, Int>>()
        var added = 0; var existing = 0; var unreadable = 0; var musicOnly = 0; var replaced = 0

        // Each chunk of 250 songs is one index transaction.
        ordered.chunked(250).forEachIndexed { chunkIdx, chunk ->
            synchronized(lock) {
                db.execSQL("BEGIN")
                try {
                    chunk.forEachIndexed { i, src ->
                        val at = chunkIdx * 250 + i
                        val m = orderedMeta[at]
                        if (i % 50 == 0) _import.value = ImportState(true, at, total, added, existing,
                            unreadable, noLyrics = musicOnly, duplicates = replaced)
                        try {
                            val key = dupKey(m.title, m.artist)
                            // A song already in the library (same key, or a close
                            // title/artist match) skips the file read, unless it
                            // matches a song imported this session.
                            val fuzzyId = when {
                                key in seenSong -> null
                                existsKey(key) -> ""
                                else -> sameSong(m.title, m.artist)
                            }
                            if (fuzzyId != null && seenSong.values.none { it.first == fuzzyId }) {
                                existing++; return@forEachIndexed
                            }

                            val raw = src.open().use { it.readBytes() }
                            val body = unwrapRmid(raw)
                            if (body.size < 14 || String(body, 0, 4, Charsets.ISO_8859_1) != "MThd") {
                                unreadable++; return@forEachIndexed
                            }
                            // Lyric quality as stored in the lyrics column; -1 if unparseable.
                            val quality = try {
                                KaraokeSong.lyricQuality(body)
                            } catch (e: Exception) { -1 }
                            if (quality < 0) { unreadable++; return@forEachIndexed }

                            val rawExt = src.name.substringAfterLast('.').lowercase()
                            val ext = if (rawExt == "midi") "mid" else rawExt

                            // Same song imported this session: replace it only if the new
                            // file is better.
                            val prev = seenSong[key]
                                ?: fuzzyId?.let { id -> seenSong.values.firstOrNull { it.first == id } }
                            if (prev != null) {
                                replaced++
                                if (quality > prev.second) {
                                    replace(prev.first, ext, body, quality, src.name)
                                    seenSong[key] = prev.first to quality
                                }
                                return@forEachIndexed
                            }

                            // Reuse the file's own number when free; otherwise take the next free one.
                            val id = m.number?.takeIf { get(it) == null } ?: run {
                                var n = nextNumber
                                while (get(id6(n)) != null) n++
                                nextNumber = n + 1
                                id6(n)
                            }
                            File(songsDir, "$id.$ext").writeBytes(body)
                            insert(id, m.title, m.artist, ext, quality, src.name)
                            seenSong[key] = id to quality
                            added++; if (quality == 0) musicOnly++
                        } catch (e: Exception) {
                            Log.w(TAG, "import failed: ${src.name}", e); unreadable++
                        }
                    }
                    db.execSQL("COMMIT")
                } catch (e: Throwable) {
                    db.execSQL("ROLLBACK"); throw e
                }
                refreshCount()
            }
            // Report progress after each chunk.
            _import.value = ImportState(true, min(total, (chunkIdx + 1) * 250), total, added, existing,
                unreadable, noLyrics = musicOnly, duplicates = replaced)
        }

        _import.value = ImportState(false, total, total, added, existing, unreadable,
            noLyrics = musicOnly, duplicates = replaced, finished = true)
        Log.i(TAG, "import done: $added added ($musicOnly music-only), $existing already there, $replaced duplicates, $unreadable unreadable")
    }

    /**
     * Start a background link import. Returns null if accepted, or an error string.
     * Progress streams through importState.
     */
    fun importFromLink(link: String): String? {
        if (_import.value.running) return "An import is already running."
        _import.value = ImportState(running = true, phase = "downloading")
        background.launch {
            importFromLinkTask(link)
        }
        return null
    }

    /** Ends the import with an error message. */
    fun failImport(message: String) {
        _import.value = ImportState(finished = true, message = message)
    }

    fun clearImportState() { _import.value = ImportState() }

    /** Test-only: merge songs into the index (what import() does with real files). */
    internal fun addForTest(entries: List<Entry>) = synchronized(lock) {
        transaction { entries.forEach { e ->
            insert(e.id, e.title, e.artist, e.ext, 2, "")
        } }
        refreshCount()
    }

    // ---- helpers ----

    private fun insert(id: String, title: String, artist: String, ext: String, lyrics: Int, source: String) {
        db.prepare("INSERT OR REPLACE INTO songs(id, bare_id, title, artist, ext, dup_key, lyrics, source, added_at, artist_key) VALUES (?,?,?,?,?,?,?,?,?,?)").use { st ->
            st.bindText(1, id); st.bindText(2, bare(id)); st.bindText(3, title); st.bindText(4, artist)
            st.bindText(5, ext); st.bindText(6, dupKey(title, artist)); st.bindLong(7, lyrics.toLong())
            st.bindText(8, source); st.bindLong(9, System.currentTimeMillis()); st.bindText(10, artistKey(artist))
            st.step()
        }
    }

    private fun replace(id: String, ext: String, bytes: ByteArray, lyrics: Int, source: String) {
        get(id)?.let { if (it.ext != ext) File(songsDir, "$id.${it.ext}").delete() }
        File(songsDir, "$id.$ext").writeBytes(bytes)
        db.prepare("UPDATE songs SET ext = ?, lyrics = ?, source = ? WHERE id = ?").use { st ->
            st.bindText(1, ext); st.bindLong(2, lyrics.toLong()); st.bindText(3, source); st.bindText(4, id)
            st.step()
        }
    }

    /** Existing library id for title+artist when the title matches and the artists are
     *  close; with a non-blank artist, also tries title and artist swapped. */
    private fun sameSong(title: String, artist: String): String? {
        return sameTitle(title, artist)
            ?: if (artist.isNotBlank()) sameTitle(artist, title, artistToTitle = true) else null
    }

    private fun sameTitle(
        title: String,
        artist: String,
        artistToTitle: Boolean = false,
    ): String? {
        val t = normalize(title)
        val a = normalize(artist)
        var found: String? = null
        // The key is "normalized title|normalized artist", so rows for this title
        // are an indexed range seek rather than a scan.
        db.prepare("SELECT id, dup_key FROM songs WHERE dup_key >= ? AND dup_key < ?").use { st ->
            st.bindText(1, "$t|"); st.bindText(2, "$t|\uFFFF")
            while (found == null && st.step()) {
                val existingArtist = st.getText(1).substringAfter('|')
                if (if (artistToTitle) SongNames.close(a, existingArtist)
                    else a.isEmpty() || existingArtist.isEmpty() || SongNames.close(a, existingArtist)) {
                    found = st.getText(0)
                }
            }
        }
        return found
    }

    private fun existsKey(key: String): Boolean = db.prepare("SELECT 1 FROM songs WHERE dup_key = ? LIMIT 1").use {
        it.bindText(1, key); it.step()
    }

    private fun query(sql: String, vararg args: Any): List<Entry> = db.prepare(sql).use { st ->
        bind(st, args)
        // Copy the rows so the result outlives the statement.
        generateSequence { if (st.step()) Entry(st.getText(0), st.getText(1), st.getText(2), st.getText(3),
            st.getLong(4).toInt()) else null }.toList()
    }

    private fun query1Long(sql: String): Long = db.prepare(sql).use { it.step(); it.getLong(0) }

    private fun bind(st: SQLiteStatement, args: Array<out Any>) {
        args.forEachIndexed { i, a ->
            when (a) {
                is String -> st.bindText(i + 1, a)
                is Long -> st.bindLong(i + 1, a)
                is Int -> st.bindLong(i + 1, a.toLong())
                else -> error("unsupported bind type ${a::class}")
            }
        }
    }

    private fun transaction(block: () -> Unit) {
        db.execSQL("BEGIN")
        try { block(); db.execSQL("COMMIT") } catch (e: Throwable) {
            db.execSQL("ROLLBACK"); throw e
        }
    }

    private fun refreshCount() {
        _count.value = query1Long("SELECT COUNT(*) FROM songs").toInt()
    }

    // ---- RMID support: a MIDI file inside a RIFF container ("RIFF....RMID" + chunks).
    // Pulls out the data chunk; returns the input unchanged when it is not RMID.
    internal fun unwrapRmid(b: ByteArray): ByteArray {
        if (b.size < 20 || String(b, 0, 4, Charsets.ISO_8859_1) != "RIFF" ||
            String(b, 8, 4, Charsets.ISO_8859_1) != "RMID") return b
        var i = 12
        while (i + 8 <= b.size) {
            val id = String(b, i, 4, Charsets.ISO_8859_1)
            val len = (b[i + 4].toInt() and 0xff) or ((b[i + 5].toInt() and 0xff) shl 8) or
                      ((b[i + 6].toInt() and 0xff) shl 16) or ((b[i + 7].toInt() and 0xff) shl 24)
            if (len < 0) break
            if (id == "data") return b.copyOfRange(i + 8, min(b.size, i + 8 + len))
            i += 8 + len + (len and 1)
        }
        return b
    }

    private fun dupKey(title: String, artist: String) =
        "${normalize(title)}|${normalize(artist)}"

    // Drop a leading "the " so "The Beatles" and "Beatles" group together.
    private fun artistKey(artist: String) = normalize(artist).removePrefix("the ")

    // Formats a song number as a library id.
    private fun id6(n: Long) = "%06d".format(n)
    private fun bare(id: String) = id.trimStart('0').ifEmpty { "0" }

    // Lowercase, NFD-decompose, drop MARKS and turn NON_ALNUM runs into spaces.
    // Every dedup key and search token goes through this.
    fun normalize(s: String): String {
        return s.lowercase()
            .let { Normalizer.normalize(it, Normalizer.Form.NFD).replace(MARKS, "") }
            .replace(NON_ALNUM, " ").trim()
    }
    private val MARKS = Regex("\\p{Mn}+")
    private val NON_ALNUM = Regex("[^\\p{L}\\p{N}]+")

    private val SONG_EXTS = setOf("mid", "midi", "kar")
}
