package io.r3al.midikaraoke

import android.view.View
import io.r3al.midikaraoke.library.SongLibrary
import io.r3al.midikaraoke.license.LicenseManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private var controller: ActivityController<MainActivity>? = null

    private fun start(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { controller = it }.get()

    @After
    fun stop() {
        controller?.pause()?.stop()?.destroy()
        Box.licensed(false)
    }

    @Test
    fun startsBehindTheLicenceAndShowsTheIdleScreenOnceLicensed() {
        Box.licensed(false)
        val a = start()
        assertEquals(View.VISIBLE, a.binding.licenseOverlay.visibility)
        assertEquals(LicenseManager.deviceCode, a.binding.licenseCode.text.toString())
        assertTrue(a.binding.licenseCode.text.matches(Regex("[0-9A-F]{4}-[0-9A-F]{4}")))

        Box.licensed(true)
        assertEquals(View.GONE, a.binding.licenseOverlay.visibility)
        assertEquals(View.VISIBLE, a.binding.idleOverlay.visibility)
        Box.waitFor("the library") { runCatching { SongLibrary.count.value; SongLibrary.random() }.isSuccess }
        val before = SongLibrary.count.value
        SongLibrary.addForTest(listOf(SongLibrary.Entry("900001", "One", "A", "mid"), SongLibrary.Entry("900002", "Two", "A", "mid")))
        Box.idle()
        assertEquals("📚 %,d songs".format(before + 2), a.binding.libraryInfo.text.toString())
        assertTrue(a.binding.connectUrl.text.matches(Regex("http://[^/]+:\\d+/")))
        assertTrue(a.binding.qrImage.drawable != null)
    }
}
