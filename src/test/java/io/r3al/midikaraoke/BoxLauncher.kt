package io.r3al.midikaraoke

import android.Manifest
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/**
 * The start (not a test: surefire's default includes leave this name out). Runs MainActivity
 * under Robolectric until told to quit, with the main looper kept in step with real time, and
 * does the host's part: keeps the app's data in box-data/ between runs, grants the storage permission, points external storage at the folder in
 * the system property box.storage, and reads commands from standard input:
 *
 *   click NAME|TEXT   click a view by its id name, else the shown view whose text is (or holds) TEXT
 *   type NAME TEXT    put TEXT into the view with id NAME
 *   key UP|DOWN|LEFT|RIGHT|ENTER|BACK
 *   clip TEXT         put TEXT on the clipboard, as copying it in another app would
 *   shot FILE.png     save a screenshot of the window
 *   wait SECONDS
 *   quit
 */
@RunWith(RobolectricTestRunner::class)
class BoxLauncher {
    @Test
    fun run() {
        val app: Application = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        System.getProperty("box.storage")?.takeIf { it.isNotBlank() }?.let {
            ShadowEnvironment.setExternalStorageDirectory(File(it).absoluteFile.toPath())
        }
        // The app's data (library, queue, lists, settings, licence) is kept in box-data/ between runs.
        val kept = File(System.getProperty("box.data", "box-data")).absoluteFile
        if (kept.isDirectory) kept.copyRecursively(app.dataDir, overwrite = true)
        val controller = Box.launch()
        val activity = controller.get()
        val commands = LinkedBlockingQueue<String>()
        Thread { generateSequence { readlnOrNull() }.forEach { commands.put(it) } }.apply { isDaemon = true }.start()
        println("box: running; phone remote at ${activity.binding.connectUrl.text.ifEmpty { activity.binding.licenseUrl.text }}")
        var last = System.nanoTime()
        var waitUntil = 0L
        while (true) {
            val now = System.nanoTime()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last))
            last = now
            if (System.currentTimeMillis() < waitUntil) { Thread.sleep(10); continue }
            val line = commands.poll(10, TimeUnit.MILLISECONDS)?.trim() ?: continue
            val word = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "").trim()
            try {
                when (word) {
                    "quit" -> break
                    "wait" -> waitUntil = System.currentTimeMillis() + (rest.toDouble() * 1000).toLong()
                    "click" -> (byId(activity, rest) ?: Box.byText(activity.window.decorView, rest))
                        ?.performClick() ?: println("box: no view named or showing \"$rest\"")
                    "type" -> (byId(activity, rest.substringBefore(' ')) as? EditText)
                        ?.setText(rest.substringAfter(' ', "")) ?: println("box: no text field \"$rest\"")
                    "key" -> key(activity, rest.uppercase())
                    "clip" -> activity.getSystemService(ClipboardManager::class.java)!!
                        .setPrimaryClip(ClipData.newPlainText("box", rest))
                    "shot" -> shot(activity, File(rest.ifEmpty { "box.png" }))
                    "" -> {}
                    else -> println("box: unknown command \"$word\"")
                }
                println("box: done $line")
            } catch (e: Exception) {
                println("box: $line failed: $e")
            }
        }
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(500) // lets preference writes land
        kept.deleteRecursively()
        app.dataDir.copyRecursively(kept, overwrite = true)
        println("box: stopped; data kept in $kept")
    }

    private fun byId(activity: MainActivity, name: String): View? {
        val id = activity.resources.getIdentifier(name, "id", activity.packageName)
        return if (id == 0) null else activity.findViewById(id)
    }

    private fun key(activity: MainActivity, name: String) {
        val focused = Box.views(activity.window.decorView).firstOrNull { it.isFocused }
        when (name) {
            "UP", "DOWN", "LEFT", "RIGHT" -> {
                val dir = mapOf("UP" to View.FOCUS_UP, "DOWN" to View.FOCUS_DOWN,
                    "LEFT" to View.FOCUS_LEFT, "RIGHT" to View.FOCUS_RIGHT).getValue(name)
                (focused?.focusSearch(dir) ?: activity.window.decorView.focusSearch(dir))?.requestFocus()
            }
            "ENTER", "CENTER" -> focused?.performClick()
            "BACK" -> {
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            }
            else -> println("box: unknown key $name")
        }
    }

    private fun shot(activity: MainActivity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("box: saved ${file.absolutePath}")
    }
}
