/*
 * Runs a Ktor CIO web server on the device that answers HTTP requests from a phone browser and
 * keeps WebSocket clients in sync with the karaoke state. The HTTP routes read from
 * LicenseManager, SongLibrary and QueueManager and reply with JSON, plain text, PNG or asset
 * files. The /ws socket sends three state snapshots when a client connects, then passes each text
 * frame to handleMessage, which calls QueueManager or PlaylistManager. After construction, start()
 * must be called to begin listening and to launch collectors that push every state change to all
 * sessions in the shared set. stop() cancels those collectors before shutting down the engine.
 */
package io.r3al.midikaraoke.server

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.util.Log
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.readText
import io.r3al.midikaraoke.library.SongLibrary
import io.r3al.midikaraoke.license.LicenseManager
import io.r3al.midikaraoke.lists.PlaylistManager
import io.r3al.midikaraoke.model.Artist
import io.r3al.midikaraoke.model.ArtistResponse
import io.r3al.midikaraoke.model.ClientMessage
import io.r3al.midikaraoke.model.ImportState
import io.r3al.midikaraoke.model.ListsState
import io.r3al.midikaraoke.model.QueueState
import io.r3al.midikaraoke.model.SearchResponse
import io.r3al.midikaraoke.queue.QueueManager
import io.r3al.midikaraoke.util.QrCode
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.ServerSocket
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The phone remote: an embedded web server on the LAN that serves the player
 * web UI, a JSON search API over the song library, and a WebSocket that drives
 * the queue.
 */
class KaraokeServer(private val assets: AssetManager, val port: Int = freePort()) {

    /**
     * ignoreUnknownKeys lets clients send extra fields without failing decoding; encodeDefaults
     * writes fields left at their default values, so clients always receive complete objects.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * Shared by the /ws handlers, which add and remove sessions, and by broadcast, which iterates
     * over them; the synchronized wrapper guards single calls but not iteration.
     */
    private val sessions = Collections.synchronizedSet(mutableSetOf<WebSocketSession>())
    /**
     * SupervisorJob keeps one failing state collector from cancelling the other two; stop()
     * cancels all of them at once.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Building the engine here does not bind the port; listening only begins in start().
     */
    private val server: CIOApplicationEngine = embeddedServer(CIO, port = port) {
        install(WebSockets)
        routing {
            // --- Activation: device code and license status ---
            get("/activate-info") {
                // A hand-built object with two fields; licensed is written as a bare JSON boolean,
                // e.g. {"deviceCode":"…","licensed":false}.
                call.respondText(
                    "{\"deviceCode\":\"${LicenseManager.deviceCode}\",\"licensed\":${LicenseManager.licensed.value}}",
                    ContentType.Application.Json
                )
            }

            // --- Activation: the request body is the code to try ---
            post("/activate") {
                // The whole request body, read as raw text, is the code to try; no JSON parsing
                // happens here.
                val ok = LicenseManager.tryActivate(call.receiveText())
                if (ok) Log.i(TAG, "license activated for ${LicenseManager.deviceCode}")
                call.respondText("{\"ok\":$ok}", ContentType.Application.Json)
            }

            // --- Search API: ?q ---
            get("/search") {
                // Unlicensed callers get a 403 with body UNLICENSED, and return@get ends the
                // handler before any library access.
                if (!LicenseManager.licensed.value) { call.respondText("UNLICENSED", ContentType.Text.Plain, HttpStatusCode.Forbidden); return@get }
                // A missing q parameter becomes an empty string, which takes the random-songs
                // branch below.
                val q = call.request.queryParameters["q"] ?: ""
                // Per-request blast radius: any unexpected failure (bad library
                // row, JSON/transport error, ...) becomes a 500 for THIS request
                // instead of a silent hang that wedges the client.
                try {
                    // Blank query → return *random* songs; a real query searches.
                    val songs = if (q.isBlank()) SongLibrary.random() else SongLibrary.search(q)
                    // The response echoes the query back and carries the matching songs, the
                    // library's total count and the artists matching the same query.
                    val body = json.encodeToString(
                        SearchResponse.serializer(),
                        SearchResponse(q, songs, SongLibrary.count.value, SongLibrary.artists(q))
                    )
                    call.respondText(body, ContentType.Application.Json)
                } catch (e: Throwable) {
                    Log.e(TAG, "search failed for '$q'", e)
                    // The 500 body names the exception class and message, so the client can show
                    // what failed.
                    call.respondText("SEARCH_ERROR: ${e.javaClass.name}: ${e.message}", ContentType.Text.Plain, HttpStatusCode.InternalServerError)
                }
            }

            // --- Import from a link. Gated and blocked while a song plays. ---
            post("/import-link") {
                if (!LicenseManager.licensed.value) { call.respondText("UNLICENSED", ContentType.Text.Plain, HttpStatusCode.Forbidden); return@post }
                // Any parse failure, including a body that is not a JSON object, and a missing url
                // field both give an empty string, which the blank check below reports as "Paste a
                // link first."
                val url = try {
                    json.parseToJsonElement(call.receiveText()).jsonObject["url"]?.jsonPrimitive?.content ?: ""
                } catch (_: Exception) { "" }
                // err stays null only when the import was started. The blank check runs first, so
                // an empty link is reported even while a song is playing.
                val err = when {
                    url.isBlank() -> "Paste a link first."
                    QueueManager.state.value.nowPlaying != null ->
                        "A song is playing. Finish or clear the queue first, then try again."
                    else -> SongLibrary.importFromLink(url)   // null if it started
                }
                // The message goes through the String serializer, so it comes out as a quoted,
                // escaped JSON string, e.g. {"ok":true,"message":"Downloading on the TV…"} when
                // err is null.
                call.respondText(
                    "{\"ok\":${err == null},\"message\":${json.encodeToString(String.serializer(), err ?: "Downloading on the TV…")}}",
                    ContentType.Application.Json
                )
            }

            // --- Artist page data ---
            get("/artist") {
                if (!LicenseManager.licensed.value) { call.respondText("UNLICENSED", ContentType.Text.Plain, HttpStatusCode.Forbidden); return@get }
                val key = call.request.queryParameters["key"] ?: ""
                // A missing key becomes an empty string and is passed on unchanged.
                val songs = SongLibrary.songsByArtist(key)
                // With no matching songs, first is null, so the response carries a null artist and
                // an empty list.
                val first = songs.firstOrNull()
                val body = json.encodeToString(
                    ArtistResponse.serializer(),
                    ArtistResponse(first?.let { Artist(it.artist, key, songs.size) }, songs)
                )
                call.respondText(body, ContentType.Application.Json)
            }

            // --- QR code PNG (for the on-TV pairing overlay) ---
            get("/qr") {
                // The QR encodes ?data= if given, else the host this page was
                // opened by, else localhost.
                val data = call.request.queryParameters["data"]
                    ?: call.request.headers["Host"]?.let { "http://$it" }
                    ?: "http://localhost:$port"
                try {
                    // 600 is the side length passed to QrCode.bitmap for the square image.
                    val png = qrPng(data, 600)
                    call.respondBytes(png, ContentType.Image.PNG)
                } catch (e: Throwable) {
                    Log.e(TAG, "qr generation failed for '$data'", e)
                    call.respondText("QR_ERROR", status = HttpStatusCode.InternalServerError)
                }
            }

            // --- WebSocket: queue state out, commands in ---
            webSocket("/ws") {
                // The session joins the set before the snapshots go out, so a state change during
                // the handshake still reaches it through broadcast.
                sessions.add(this)
                try {
                    // Send current full state to the newcomer.
                    send(Frame.Text(json.encodeToString(QueueState.serializer(), QueueManager.state.value)))
                    send(Frame.Text(json.encodeToString(ListsState.serializer(), PlaylistManager.state.value)))
                    send(Frame.Text(json.encodeToString(ImportState.serializer(), SongLibrary.importState.value)))
                    // The loop ends when the client closes the socket; frames that are not text
                    // are ignored.
                    for (frame in incoming) {
                        if (frame is Frame.Text) handleMessage(frame.readText())
                    }
                } catch (e: Exception) {
                    // Errors on the socket are treated as a closed connection and logged only at
                    // debug level.
                    Log.d(TAG, "ws closed: ${e.message}")
                } finally {
                    // Removing the session in finally ensures broadcast stops trying to reach it,
                    // however the loop ended.
                    sessions.remove(this)
                }
            }

            // --- Static web UI from assets/web ---
            get("/") { serveAsset(call, homePage()) }
            get("/{path...}") {
                // Path segments are joined back together, e.g. /css/app.css gives "css/app.css";
                // no segments gives an empty string.
                val segs = call.parameters.getAll("path")?.joinToString("/") ?: ""
                // Both an empty path and index.html go through homePage, so unlicensed visitors
                // get activate.html; other asset paths are served without a license check.
                val path = if (segs.isEmpty() || segs == "index.html") homePage() else segs
                serveAsset(call, path)
            }
        }
    }

    /** Gate the web UI on licensing. Unlicensed → the activation page;
     *  licensed → the normal song-search web UI. */
    private fun homePage() = if (LicenseManager.licensed.value) "index.html" else "activate.html"

    /**
     * Looks up files under the web/ folder of the app assets and sends them with a type chosen
     * from the file extension.
     */
    private suspend fun serveAsset(call: ApplicationCall, path: String) {
        // A leading slash is stripped, and an empty path becomes index.html.
        val clean = path.removePrefix("/").ifEmpty { "index.html" }
        try {
            val bytes = assets.open("web/$clean").use { it.readBytes() }
            call.respondBytes(bytes, contentTypeFor(clean))
            // This return skips the 404 below once the bytes have been sent.
            return
        } catch (_: Exception) { /* fall through to 404 */ }
        call.respondText("Not found: $clean", status = HttpStatusCode.NotFound)
    }

    /** Render `text` as a square QR PNG. */
    private fun qrPng(text: String, size: Int): ByteArray {
        val bmp = QrCode.bitmap(text, size)
        return ByteArrayOutputStream().use { bos ->
            bmp.compress(Bitmap.CompressFormat.PNG, 100, bos)
            bos.toByteArray()
        }
    }

    /**
     * Matches on the file suffix only; any other extension, e.g. .woff, is served as text/plain.
     */
    private fun contentTypeFor(path: String): ContentType = when {
        path.endsWith(".html") -> ContentType.Text.Html
        path.endsWith(".js") -> ContentType.Text.JavaScript
        path.endsWith(".css") -> ContentType.Text.CSS
        path.endsWith(".json") -> ContentType.Application.Json
        path.endsWith(".svg") -> ContentType.Image.SVG
        path.endsWith(".png") -> ContentType.Image.PNG
        else -> ContentType.Text.Plain
    }

    private fun handleMessage(text: String) {
        // Every command is dropped silently while unlicensed, so clients get no error frame.
        if (!LicenseManager.licensed.value) return   // never drive an unlicensed TV
        // Malformed JSON is logged and dropped; the connection stays open.
        val msg = try { json.decodeFromString(ClientMessage.serializer(), text) }
                  catch (e: Exception) { Log.w(TAG, "bad ws message: $text", e); return }
        // Unknown types match no branch and do nothing. Commands that need a song, id or name are
        // skipped when that field is null; list_add, list_rename and list_remove need both of
        // their fields.
        when (msg.type) {
            "add" -> msg.song?.let { QueueManager.add(it) }
            "play" -> QueueManager.control(QueueManager.Control.PLAY)
            "pause" -> QueueManager.control(QueueManager.Control.PAUSE)
            "restart" -> QueueManager.control(QueueManager.Control.RESTART)
            "skip" -> QueueManager.control(QueueManager.Control.SKIP)
            "stop" -> QueueManager.control(QueueManager.Control.STOP)
            "clear" -> QueueManager.clear()
            "remove" -> msg.queueId?.let { QueueManager.remove(it) }
            "key" -> QueueManager.adjustKey(msg.delta)
            "tempo" -> QueueManager.adjustTempo(msg.delta)
            "melody" -> QueueManager.toggleMelody()
            "background" -> QueueManager.cycleBackground()
            "list_create" -> msg.name?.let { PlaylistManager.create(it, msg.song) }
            "list_add" -> if (msg.listId != null && msg.song != null) PlaylistManager.add(msg.listId, msg.song)
            "list_rename" -> if (msg.listId != null && msg.name != null) PlaylistManager.rename(msg.listId, msg.name)
            "list_delete" -> msg.listId?.let { PlaylistManager.delete(it) }
            "list_remove" -> if (msg.listId != null && msg.songId != null) PlaylistManager.remove(msg.listId, msg.songId)
            "list_play" -> msg.listId?.let { PlaylistManager.play(it, msg.shuffle) }
        }
    }

    fun start() {
        // wait = false makes this call return at once instead of blocking the caller.
        server.start(wait = false)
        // Bridge state flows to all connected WebSocket clients.
        scope.launch {
            // Each new queue state is encoded and sent to every connected session; the three
            // collectors run at the same time on the IO dispatcher.
            QueueManager.state.collect { state ->
                broadcast(json.encodeToString(QueueState.serializer(), state))
            }
        }
        scope.launch {
            PlaylistManager.state.collect { state ->
                broadcast(json.encodeToString(ListsState.serializer(), state))
            }
        }
        scope.launch {
            SongLibrary.importState.collect { st ->
                broadcast(json.encodeToString(ImportState.serializer(), st))
            }
        }
        // The port is logged so the address can be found.
        Log.i(TAG, "Karaoke server listening on :$port")
    }

    private suspend fun broadcast(payload: String) {
        // The set is copied under its own lock because iterating a synchronized set needs external
        // locking. Sending from the copy keeps a slow client from holding the lock that the /ws
        // handlers need for add and remove.
        val copy = synchronized(sessions) { sessions.toList() }
        for (session in copy) {
            // Sessions that are no longer active are skipped; their own handler removes them.
            if (session.isActive) {
                // A failed send to one session is logged and skipped, and the rest still receive
                // the payload.
                try { session.send(Frame.Text(payload)) } catch (e: Exception) {
                    Log.d(TAG, "broadcast drop: ${e.message}")
                }
            }
        }
    }

    fun stop() {
        // Collectors are cancelled first so nothing is broadcast while the engine shuts down; stop
        // then allows a 500 ms grace period and a 1000 ms timeout.
        scope.cancel()
        server.stop(500, 1000)
    }
}

private const val TAG = "KaraokeServer"
private const val PREFERRED_PORT = 8081
/**
 * until excludes this end value, so the scan covers 20 ports, 8081 to 8100.
 */
private const val PORT_RANGE_END = 8101 // tries 8081..8100

/**
 * Finds a free TCP port to serve on. Prefers 8081 and walks up the range
 * when that one is taken. Falls back to the preferred port if the whole
 * range is taken.
 */
internal fun freePort(): Int {
    for (port in PREFERRED_PORT until PORT_RANGE_END) {
        try {
            // Binds and closes the port at once to test it; another process can still take the
            // port before the engine binds it.
            ServerSocket(port).use { }
            return port
        } catch (_: IOException) {
            Log.i(TAG, "port $port busy, trying the next one")
        }
    }
    // Once all 20 ports are busy, the preferred port is returned even though it was found busy.
    return PREFERRED_PORT
}
