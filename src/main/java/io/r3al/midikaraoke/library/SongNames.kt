package io.r3al.midikaraoke.library

import kotlin.math.abs
import kotlin.math.max

/**
 * Derives title and artist from karaoke filenames. Three inputs feed one
 * decision: the filename pieces, a numeric selection code, and the enclosing
 * folder, which only counts when its name isn't a generic library label.
 */
object SongNames {

    /** One file as the scanner found it: where it sits, named what. */
    data class Raw(val folder: String, val folderName: String, val fileName: String)

    /** What the parser derived. `number` is the selection code, if any. */
    data class Meta(val number: String?, val title: String, val artist: String)

    private class Split(val number: String?, val parts: List<String>)

    // A selection code in brackets anywhere in the name, e.g. "Title [012345]".
    private val CODE_IN_BRACKETS = Regex("""[\[(]\s*(\d{3,7})\s*[\])]""")
    // A selection code that opens the name, e.g. "012345 - Title - Artist" or "012345_Title".
    private val LEADING_CODE = Regex("""^(\d{3,7})(?:\s*[-_.]+\s*|\s+)""")

    // Tags that ride along at the end of filenames.
    private val NOISE_SUFFIX = Regex("""(?i)[-_\s]+(demo|kar\.ok|lyrics)$""")

    // A genre label in front of a piece, e.g. "[OPM] Title" or "Pop: Title".
    private val GENRE_PREFIX = Regex(
        """(?i)^[\[(]?\s*(?:opm|pop|rock|ballad|country|love ?songs?|r&b|rnb|jazz|disco|dance|novelty|gospel|christmas|kids|duet|english|tagalog|pinoy)\s*(?:[\])]|:)\s*"""
    )

    private val SPACES = Regex("""\s+""")

    // Folder names that describe a library, not an artist.
    private val GENERIC_FOLDER = Regex(
        """(?i)\b(songs?|midi?s?|kar|karaoke|opm|english|tagalog|pinoy|pop|files?|music|new|sharing|group|\d+k?)\b"""
    )

    /**
     * Parse a whole library listing. Files of the same group are compared
     * against each other to decide which side is the artist.
     */
    fun parseAll(items: List<Raw>): List<Meta> {
        val splits = items.map(::split)

        val byFolder = items.indices.groupBy { items[it].folder }
        // Orientation is voted per folder, with coded files voting apart.
        val byKey = items.indices.groupBy { i -> groupKey(items[i], splits[i]) }
        val artistFirstFor = byKey.mapValues { (_, indices) ->
            artistFirst(indices.map { splits[it] }, items[indices.first()].folderName)
        }

        fun afOf(i: Int): Boolean = artistFirstFor.getValue(groupKey(items[i], splits[i]))

        // A folder names the artist only when some file in it carries a close
        // spelling of that name in its artist piece.
        val folderArtistFor = byFolder.mapValues { (_, indices) ->
            val artist = items[indices.first()].folderName
            val folderKey = SongLibrary.normalize(artist)
            artist.takeIf {
                isArtistFolder(artist) && indices.any { i ->
                    val parts = splits[i].parts
                    parts.size >= 2 && close(
                        SongLibrary.normalize(if (afOf(i)) parts.first() else parts.last()),
                        folderKey
                    )
                }
            }
        }

        // How often each normalized artist-side piece occurs across the listing.
        val edgeCount = HashMap<String, Int>()
        for (i in items.indices) {
            val parts = splits[i].parts
            if (parts.size >= 2) {
                val edge = SongLibrary.normalize(if (afOf(i)) parts.first() else parts.last())
                edgeCount[edge] = (edgeCount[edge] ?: 0) + 1
            }
        }

        return items.indices.map { i ->
            val split = splits[i]
            val folderArtist = folderArtistFor.getValue(items[i].folder)
            val parts = split.parts
            val af = afOf(i)
            // Flip when the chosen artist piece is a one-off but the other
            // edge recurs at least three times.
            val afResolved = if (parts.size >= 2) {
                val chosen = SongLibrary.normalize(if (af) parts.first() else parts.last())
                val flipped = SongLibrary.normalize(if (af) parts.last() else parts.first())
                if ((edgeCount[chosen] ?: 0) <= 1 && (edgeCount[flipped] ?: 0) >= 3) !af else af
            } else {
                af
            }
            val (rawTitle, rawArtist) = when {
                parts.size >= 2 && afResolved -> parts.drop(1).joinToString(" - ") to parts[0]
                parts.size >= 2 -> parts.dropLast(1).joinToString(" - ") to parts.last()
                else -> (parts.firstOrNull() ?: "") to (folderArtist ?: "")
            }
            Meta(split.number, tidy(stripArtist(rawTitle, rawArtist)), tidy(rawArtist))
        }
    }

    /** Orientation group: the folder, with coded files kept apart. */
    private fun groupKey(raw: Raw, split: Split): String =
        raw.folder + if (split.number != null) "#numbered" else ""

    /** Splits a filename into its selection code and its cleaned pieces. */
    private fun split(raw: Raw): Split {
        var s = raw.fileName.substringBeforeLast('.').trim()
        var number: String? = null

        CODE_IN_BRACKETS.find(s)?.let {
            number = it.groupValues[1]
            s = s.removeRange(it.range)
        }
        LEADING_CODE.find(s)?.let {
            number = number ?: it.groupValues[1]
            s = s.removeRange(it.range)
        }
        s = NOISE_SUFFIX.replace(s, "")
        s = s.replace('~', '-').trim()

        val bits = when {
            // A space-hyphen-space break beats every other delimiter.
            s.contains(" - ") -> s.split(" - ")
            s.contains("__") -> s.split("__")
            s.count { it == '_' } == 1 -> s.split('_')
            // Other underscores are read as spaces.
            else -> listOf(s.replace('_', ' '))
        }

        val cleaned = bits
            .map { it.replace('_', ' ').trim() }
            .map { GENRE_PREFIX.replace(it, "").trim() }
            .filter { it.isNotEmpty() }
        return Split(number, cleaned.ifEmpty { listOf(s) })
    }

    /**
     * `true` when the artist leads the filenames of this group. Repeated
     * pieces vote for their side, a piece naming an artist folder counts
     * three times, and a tie goes to artist-first unless most files are coded.
     */
    private fun artistFirst(names: List<Split>, folderName: String): Boolean {
        val multi = names.filter { it.parts.size >= 2 }
        if (multi.isEmpty()) return true

        val firsts = multi.map { SongLibrary.normalize(it.parts.first()) }
        val lasts = multi.map { SongLibrary.normalize(it.parts.last()) }
        var artistVotes = firsts.size - firsts.toSet().size
        var titleVotes = lasts.size - lasts.toSet().size
        if (isArtistFolder(folderName)) {
            val folderKey = SongLibrary.normalize(folderName)
            artistVotes += firsts.count { it == folderKey } * 3
            titleVotes += lasts.count { it == folderKey } * 3
        }
        if (artistVotes != titleVotes) return artistVotes > titleVotes

        val numbered = multi.count { it.number != null }
        return numbered * 2 < multi.size
    }

    /**
     * Drops a leading repeat of the artist from the title, compared by edit
     * distance on normalized names.
     */
    private fun stripArtist(title: String, artist: String): String {
        if (artist.isBlank()) return title
        val tWords = title.split(' ').filter { it.isNotEmpty() }
        val n = SongLibrary.normalize(artist).split(' ').size
        if (tWords.size <= n) return title
        val head = SongLibrary.normalize(tWords.take(n).joinToString(" "))
        return if (close(head, SongLibrary.normalize(artist))) {
            tWords.drop(n).joinToString(" ")
        } else title
    }

    /** Edit-distance verdict on normalized names, with a tolerance of one or
     *  two edits scaled by length. An adjacent transposition counts as one
     *  edit, not two. */
    fun close(a: String, b: String): Boolean {
        if (a == b) return true
        val tol = (max(a.length, b.length) / 6).coerceIn(1, 2)
        if (abs(a.length - b.length) > tol) return false
        val dp = Array(a.length + 1) { i -> IntArray(b.length + 1) { j -> if (i == 0) j else if (j == 0) i else 0 } }
        for (i in 1..a.length) {
            for (j in 1..b.length) {
                val cost = if (a[i - 1] == b[j - 1]) 0 else 1
                dp[i][j] = minOf(dp[i - 1][j] + 1, dp[i][j - 1] + 1, dp[i - 1][j - 1] + cost)
                if (i > 1 && j > 1 && a[i - 1] == b[j - 2] && a[i - 2] == b[j - 1]) {
                    dp[i][j] = minOf(dp[i][j], dp[i - 2][j - 2] + 1)
                }
            }
        }
        return dp[a.length][b.length] <= tol
    }

    private fun isArtistFolder(name: String): Boolean =
        name.isNotBlank() && !GENERIC_FOLDER.containsMatchIn(name)

    /** Collapse spaces, and title-case text whose letters are all one case. */
    private fun tidy(s: String): String {
        val collapsed = SPACES.replace(s, " ").trim()
        val letters = collapsed.filter { it.isLetter() }
        if (letters.isEmpty() || (letters != letters.uppercase() && letters != letters.lowercase())) return collapsed
        return collapsed.lowercase().split(' ')
            .joinToString(" ") { w -> if (w.isEmpty()) w else w[0].titlecase() + w.substring(1) }
    }
}
