/*
 * Unit tests for small helpers called directly: TvPairingQr.matrix's code check,
 * LocalResponseStream's byte limit, tabletMetrics' battery and display maps, and
 * copyPlayerWindow's refusals. Each test builds its input by hand. The main looper is idled only
 * where copyPlayerWindow answers through a Handler.
 */
package com.lorrira.prism.prototypeviewer

import android.app.Activity
import android.content.Intent
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import android.view.View
import java.io.File
import java.io.RandomAccessFile
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The pairing code's format, the local stream's range, the metrics' battery and display, the capture's refusals. */
class SmallPartsTest : Harness() {
    @Test
    fun `a pairing code out of format is refused`() {
        // Refused: lowercase letters, no dash, a G in the first or the second half, and a ninth
        // character.
        listOf("1a2b-3c4d", "1A2B3C4D", "1A2G-3C4D", "1A2B-3C4G", "1A2B-3C4D5").forEach {
            assertThrows(IllegalArgumentException::class.java) { TvPairingQr.matrix(it, 64) }
        }
    }

    @Test
    fun `the local stream never reads past its range`() {
        // Ten bytes, each equal to its offset, so the values read back show positions.
        val file = File.createTempFile("range", null).apply { writeBytes(ByteArray(10) { it.toByte() }); deleteOnExit() }
        val handle = RandomAccessFile(file, "r").apply { seek(2) }
        // Limit 3 from offset 2: a single read gives 2, and a 10-byte read gets only 3 and 4.
        // After that every read gives -1, a zero-length read gives 0, and the pointer stops at 2 +
        // 3 = 5.
        val stream = LocalResponseStream(3, handle)
        val buffer = ByteArray(10)
        assertEquals(2, stream.read())
        assertEquals(2, stream.read(buffer, 0, 10))
        assertEquals(listOf<Byte>(3, 4), buffer.take(2))
        assertEquals(listOf(-1, -1, 0), listOf(stream.read(), stream.read(buffer), stream.read(buffer, 0, 0)))
        assertEquals(5L, handle.filePointer)
        stream.close()
    }

    @Test
    fun `metrics map the battery and the display`() {
        val app = RuntimeEnvironment.getApplication()
        fun battery(vararg extras: Pair<String, Int>): String {
            app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).apply { extras.forEach { (k, v) -> putExtra(k, v) } })
            return tabletMetrics(app, 1920, 1080, "").getJSONObject("battery").toString()
        }
        // Level 37 of scale 50 gives 74 percent, and status full counts as not charging. Plugged 2
        // counts as plugged, and 315 tenths of a degree give 31.5.
        assertEquals("""{"percent":74,"charging":false,"plugged":true,"temperature_c":31.5}""", battery(BatteryManager.EXTRA_LEVEL to 37,
            BatteryManager.EXTRA_SCALE to 50, BatteryManager.EXTRA_STATUS to BatteryManager.BATTERY_STATUS_FULL,
            BatteryManager.EXTRA_PLUGGED to 2, BatteryManager.EXTRA_TEMPERATURE to 315))
        // Scale 0 leaves percent out and a reading of 1501 leaves the temperature out, while
        // status charging sets charging.
        assertEquals("""{"charging":true,"plugged":false}""", battery(BatteryManager.EXTRA_LEVEL to 37, BatteryManager.EXTRA_SCALE to 0,
            BatteryManager.EXTRA_STATUS to BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.EXTRA_PLUGGED to 0,
            BatteryManager.EXTRA_TEMPERATURE to 1501))
        val display = tabletMetrics(app, 1920, 1080, "").getJSONObject("display")
        // framebuffer joins the width and height passed in.
        assertEquals(listOf("1920,1080", true), listOf(display.get("framebuffer"), display.get("connected")))
    }

    @Test
    fun `a hidden or too small player view is refused`() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = View(activity).also(activity::setContentView)
        val got = mutableListOf<Pair<JSONObject?, String>>()
        fun copy(width: Int, height: Int, shown: Boolean) {
            view.layout(0, 0, width, height)
            // The first lambda answers whether the player is shown; every result arrives through
            // the last lambda.
            copyPlayerWindow(activity.window, view, Handler(Looper.getMainLooper()), JSONObject(), { shown }) { json, message -> got += json to message }
        }
        // 15 in either dimension, or a hidden view, is refused at once with the same message and
        // no JSON.
        copy(15, 100, true)
        copy(100, 15, true)
        copy(100, 100, false)
        assertEquals(List(3) { null to "Die Playeransicht ist aktuell nicht sichtbar." }, got)
        // 16 by 16, one more than the refused 15, passes, and its result arrives only after the
        // main looper runs.
        copy(16, 16, true)
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(got[3].first)
        assertEquals(4, got.size)
    }
}
