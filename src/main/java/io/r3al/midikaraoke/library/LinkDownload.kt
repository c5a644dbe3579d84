package io.r3al.midikaraoke.library

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder

/**
 * Downloads a song file or a .zip of songs from a share link
 * (Google Drive, Dropbox or any direct web link).
 */
object LinkDownload {

    class Failed(message: String) : java.io.IOException(message)

    private val DRIVE_FILE = Regex("""drive\.google\.com/file/d/([A-Za-z0-9_-]+)""")
    private val DRIVE_ID = Regex("""drive\.google\.com/(?:open|uc)\?(?:.*&)?id=([A-Za-z0-9_-]+)""")

    /** Rewrite sharing links into the form that returns bytes instead of
     *  a document preview. */
    fun directUrl(link: String): String {
        val trimmed = link.trim()
        (DRIVE_FILE.find(trimmed) ?: DRIVE_ID.find(trimmed))?.let { m ->
            return "https://drive.usercontent.google.com/download?id=" +
                "${m.groupValues[1]}&export=download&confirm=t"
        }
        if ("dropbox.com/" in trimmed) {
            return when {
                "dl=0" in trimmed -> trimmed.replace("dl=0", "dl=1")
                "dl=1" in trimmed -> trimmed
                "?" in trimmed -> "$trimmed&dl=1"
                else -> "$trimmed?dl=1"
            }
        }
        return trimmed
    }

    /** Download [link] into [dir], returning the file. Throws Failed
     *  with a sentence a person can act on. [freeBytes] is checked
     *  against the announced length before anything is written,
     *  keeping 200 MB spare. */
    fun download(link: String, dir: File, freeBytes: Long, onProgress: (Long, Long) -> Unit): File {
        val url = directUrl(link)
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            throw Failed("That isn't a web link.")
        }
        dir.mkdirs()
        val conn = open(url)
        try {
            if (conn.responseCode !in 200..299) {
                throw Failed("The link answered with error ${conn.responseCode}.")
            }
            val total = conn.getHeaderField("Content-Length")?.toLongOrNull() ?: -1L
            // 209_715_200 is 200 MB (200 × 1024 × 1024). With 1 GB free, the largest accepted
            // download is 824 MB. An unknown length (-1) skips the check entirely.
            if (total > 0 && total > freeBytes - 209_715_200L) {
                throw Failed("Not enough space on this box for ${total / (1024 * 1024)} MB.")
            }
            val name = fileName(conn, url)
            // The name is fixed, so a leftover partial file from an earlier run is overwritten,
            // not added to.
            val part = File(dir, "download.part")
            conn.inputStream.use { input ->
                part.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    var lastTick = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // Progress is reported only after more than 256 KB since the last report.
                        // The call after the loop always delivers the final count, even for small
                        // files.
                        if (done - lastTick > 256 * 1024) {
                            lastTick = done
                            onProgress(done, total)
                        }
                    }
                    onProgress(done, total)
                }
            }
            // Decide by the first bytes, not the name: a web page served
            // in place of the file starts with "<".
            val ext = when (magic(part)) {
                "MThd", "RIFF" ->
                    name.substringAfterLast('.', "mid").lowercase().takeIf { it == "kar" } ?: "mid"
                "PK" -> "zip"
                "<" -> {
                    // The rejected bytes are removed before throwing so nothing unusable stays in
                    // dir.
                    part.delete()
                    throw Failed("That link opens a web page, not a file. " +
                        "Share it as \"Anyone with the link\" and try again.")
                }
                else -> {
                    part.delete()
                    throw Failed("That link isn't a song file or a .zip of songs.")
                }
            }
            // A name without a dot keeps the whole name as its stem. ".mid" leaves a blank stem,
            // which becomes "songs.mid".
            val stem = name.substringBeforeLast('.').ifBlank { "songs" }
            val dest = File(dir, "$stem.$ext")
            if (!part.renameTo(dest)) throw Failed("Couldn't save the download.")
            return dest
        } finally {
            conn.disconnect()
        }
    }

    // ---- internals ---------------------------------------------------------

    /** Open with redirects followed by hand, at most 8 hops. */
    private fun open(start: String): HttpURLConnection {
        var url = start
        repeat(8) {
            val c = (URL(url).openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false
                connectTimeout = 15_000
                readTimeout = 30_000
                setRequestProperty("User-Agent", "MIDI-Karaoke/1.0 (Android TV)")
            }
            // Any non-3xx answer is returned as is, errors included. The caller checks the status.
            if (c.responseCode !in 300..399) return c
            val to = c.getHeaderField("Location")
                ?: run { c.disconnect(); throw Failed("The link redirected nowhere.") }
            c.disconnect()
            // Resolving against the current URL handles both absolute and relative Location
            // values.
            url = URL(URL(url), to).toString()  // Location may be relative
        }
        throw Failed("The link redirected too many times.")
    }

    // Name from Content-Disposition, else from the URL path. Path
    // separators and other characters a filename can't hold become "_".
    private fun fileName(c: HttpURLConnection, url: String): String {
        val cd = c.getHeaderField("Content-Disposition").orEmpty()
        val raw =
            Regex("""filename\*=UTF-8''([^;]+)""").find(cd)?.groupValues?.get(1)
                ?.let { URLDecoder.decode(it, "UTF-8") }
                ?: Regex("""filename="?([^";]+)"?""").find(cd)?.groupValues?.get(1)
                ?: URLDecoder.decode(
                    URL(url).path.substringAfterLast('/'), "UTF-8")
        // Only the first 120 characters are kept after trimming, and an all-blank result falls
        // back to "songs".
        return raw.replace(Regex("""[\\/:*?"<>|]"""), "_").trim().take(120)
            .ifBlank { "songs" }
    }

    /** The first four bytes of [f], reduced to "PK" / "<" where they say zip / web page. */
    private fun magic(f: File): String {
        val b = ByteArray(4)
        val n = f.inputStream().use { it.read(b) }
        // ISO_8859_1 maps each byte to exactly one char. read returns -1 for an empty file, so
        // maxOf gives an empty string there.
        val s = String(b, 0, maxOf(n, 0), Charsets.ISO_8859_1)
        return when {
            s.startsWith("PK") -> "PK"
            s.startsWith("MThd") || s.startsWith("RIFF") -> s
            // trimStart lets a page that begins with whitespace before "<" still count as a web
            // page.
            s.trimStart().startsWith("<") -> "<"
            else -> s
        }
    }
}
