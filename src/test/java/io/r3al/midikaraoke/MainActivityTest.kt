/*
 * Drives MainActivity under Robolectric through its licence gate. Each test starts it with
 * Box.start, which clears the licence flag and the queue and waits for the library, and the @After
 * hook tears it down the same way. One test turns the licence on and checks the idle screen's song
 * count, address and QR image. The other works the licence overlay's buttons against an empty
 * clipboard, a pasted key and the share chooser.
 */
package io.r3al.midikaraoke

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import io.r3al.midikaraoke.library.SongLibrary
import io.r3al.midikaraoke.license.LicenseManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Kept so stop() can tear the activity down even when a test fails midway; it stays null if
     * start() was never reached.
     */
    private var controller: ActivityController<MainActivity>? = null

    private fun start(): MainActivity = Box.start().also { controller = it }.get()

    @After
    fun stop() = Box.stop(controller)

    @Test
    fun startsBehindTheLicenceAndShowsTheIdleScreenOnceLicensed() {
        val a = start()
        assertEquals(View.VISIBLE, a.binding.licenseOverlay.visibility)
        assertEquals(LicenseManager.deviceCode, a.binding.licenseCode.text.toString())
        // The device code is two groups of four upper-case hex digits joined by a hyphen.
        assertTrue(a.binding.licenseCode.text.matches(Regex("[0-9A-F]{4}-[0-9A-F]{4}")))

        Box.licensed(true)
        assertEquals(View.GONE, a.binding.licenseOverlay.visibility)
        assertEquals(View.VISIBLE, a.binding.idleOverlay.visibility)
        // The count is read before adding, so the check holds whatever the library already has.
        // Two more entries make the label read before + 2, with %,d grouping thousands by commas,
        // e.g. 1,234.
        val before = SongLibrary.count.value
        SongLibrary.addForTest(listOf(SongLibrary.Entry("900001", "One", "A", "mid"), SongLibrary.Entry("900002", "Two", "A", "mid")))
        Box.idle()
        assertEquals("📚 %,d songs".format(before + 2), a.binding.libraryInfo.text.toString())
        // The shown address carries the box's host name; swapping it for localhost leaves only the
        // port and path to compare.
        assertEquals("http://localhost:${Box.port(a)}/", a.binding.connectUrl.text.toString().replace(Regex("//[^:]+:"), "//localhost:"))
        assertTrue(a.binding.qrImage.drawable != null)
    }

    @Test
    fun tvActivationRefusesEmptyAndWrongKeysPastesAndSharesTheCode() {
        val a = start()
        val status = { a.binding.licenseStatus.text.toString() }
        a.binding.licenseActivateButton.performClick()
        assertEquals("Type or paste the licence key first.", status())

        a.binding.licensePasteButton.performClick()
        assertEquals("The clipboard is empty.", status())
        // The clip has a leading space and a trailing newline, so the next assertion shows that
        // pasting trims both.
        a.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("key", " bm90IGEga2V5\n"))
        a.binding.licensePasteButton.performClick()
        assertEquals("bm90IGEga2V5", a.binding.licenseKeyInput.text.toString())
        a.binding.licenseActivateButton.performClick()
        // A well-formed but wrong key leaves the licence off and the overlay up.
        assertEquals("That key is not valid for device code ${LicenseManager.deviceCode}.", status())
        assertEquals(false, LicenseManager.licensed.value)
        assertEquals(View.VISIBLE, a.binding.licenseOverlay.visibility)

        // Share starts a chooser whose EXTRA_INTENT wraps an ACTION_SEND carrying the device code.
        a.binding.licenseShareButton.performClick()
        val chooser = shadowOf(a).nextStartedActivity
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(LicenseManager.deviceCode))
    }
}
