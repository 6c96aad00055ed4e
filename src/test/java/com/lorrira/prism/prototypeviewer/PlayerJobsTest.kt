/*
 * Exercises the app's background jobs from outside. Each test pairs or seeds the store, launches
 * MainActivity, and waits for the store, the visible texts or the backend's received reports to
 * change. Commands are queued on the backend and followed through their ack. The menu is opened
 * with a menu key press, and its items are chosen by index.
 */
package com.lorrira.prism.prototypeviewer

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Start, pairing, heartbeat, sync, payment, remote commands and the menu, through MainActivity. */
class PlayerJobsTest : Harness() {
    @Test
    fun `pairing ends in stored credentials`() {
        val activity = launch()
        // The pairing code is stored first; the screen shows it as Kopplungscode.
        until { store.readTvPairing().has("code") }
        val code = store.readTvPairing().getString("code")
        until { "Kopplungscode: $code" in texts(activity) }
        // The backend claims the code; the app's polling then stores credentials under the name
        // Lobby.
        val id = backend.claim(code, "Lobby")
        // credentials() is wrapped so that a throw while pairing is underway keeps the wait going.
        until { runCatching { store.credentials() }.getOrNull() != null }
        assertEquals("Lobby", store.credentials()!!.getString("name"))
        assertEquals(id, store.credentials()!!.getString("id"))
        // The code is removed once paired.
        assertFalse(store.readTvPairing().has("code"))
    }

    @Test
    fun `a refused pairing starts anew`() {
        // A pairing with an id, secret and code the backend never issued; the wait ends when the
        // app replaces the code, and a missing code counts as unchanged.
        store.saveTvPairing(org.json.JSONObject().put("id", "0").put("secret", "0").put("code", "AAAA-BBBB"))
        launch()
        until { store.readTvPairing().optString("code", "AAAA-BBBB") != "AAAA-BBBB" }
    }

    @Test
    fun `activate answers the credentials for a known code`() {
        // A token obtained with the backend's activation code is accepted by a command call, which
        // answers null.
        val device = api.activate(backend.activationCode)
        assertTrue(api.command(device.getString("token"), "landscape") == null)
    }

    @Test
    fun `the heartbeat reaches the server`() {
        val device = device()
        launch()
        until { received(device, "heartbeat").isNotEmpty() }
        // The heartbeat's metrics include the display's framebuffer.
        assertTrue(received(device, "heartbeat")[0]["metrics"].toString().contains("framebuffer"))
    }

    @Test
    fun `a sync downloads every medium, prunes and saves`() {
        device(paid = true)
        // A medium no manifest names; the sync must delete it.
        store.media("stale").writeText("x")
        launch()
        until { store.readManifest().has("revision") }
        val rows = store.readManifest().getJSONArray("playlist")
        assertEquals(3, rows.length())
        for (i in 0 until 3) assertTrue(store.media(rows.getJSONObject(i).getString("sha256")).isFile)
        assertFalse(store.media("stale").exists())
        // The blocked campaign stays listed in the saved manifest.
        assertEquals("[\"kampagne-b\"]", store.readManifest().getJSONArray("blocked").toString())
    }

    @Test
    fun `payment pending shows the preview until a manifest is served`() {
        val device = device()
        val activity = launch()
        // Unpaid, the device shows the payment title; once paid, a later manifest fetch hides it,
        // checked in 1 s looper steps.
        val title = activity.getString(R.string.tv_payment_pending_title)
        until { title in texts(activity) }
        backend.paid.add(device.getString("id"))
        until(step = 1_000) { title !in texts(activity) }
    }

    @Test
    fun `a screenshot command uploads and acknowledges`() {
        val device = device()
        launch()
        // The returned id ties the ack to this command.
        val id = command(device, """{"kind":"capture_screenshot","payload":{}}""")
        until { received(device, "ack").any { it["id"] == id } }
        assertEquals("acknowledged", received(device, "ack")[0]["status"])
        assertEquals(1, received(device, "screenshots").size)
    }

    @Test
    fun `an unknown command is acknowledged as failed`() {
        val device = device()
        launch()
        // reboot is not a kind the app handles.
        command(device, """{"kind":"reboot","payload":{}}""")
        until { received(device, "ack").isNotEmpty() }
        assertEquals("failed", received(device, "ack")[0]["status"])
    }

    @Test
    fun `the menu's update finds the newer version`() {
        device()
        val activity = launch()
        // Item 0 is update; the backend reports a newer version, and the dialog that follows names
        // it.
        shadowOf(menu(activity)).clickOnItem(0)
        until { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message == "PRISM 0.4.25 ist verfügbar." }
    }

    @Test
    fun `unlink clears the store and shows a new code`() {
        val device = device(paid = true)
        val activity = launch()
        until { store.readManifest().has("revision") }
        // Item 1 unlinks.
        shadowOf(menu(activity)).clickOnItem(1)
        until { store.readTvPairing().has("code") }
        until { "Kopplungscode: ${store.readTvPairing().getString("code")}" in texts(activity) }
        assertTrue(activity.getString(R.string.tv_loading_connect) in texts(activity))
        assertNull(store.credentials())
        assertFalse(store.readManifest().has("revision"))
        // The old token no longer works at the backend.
        assertTrue(runCatching { api.heartbeat(device.getString("token"), org.json.JSONObject()) }.isFailure)
    }

    @Test
    fun `a locked device keeps the menu shut`() {
        device(paid = true, content = """{"device_control":{"locked":true}}""")
        val activity = launch()
        // Waits for the priority data to be saved, then lets queued main-looper work run, so the
        // key press comes after the sync's follow-up work.
        until { store.readPriority().has("revision") }
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(menu(activity))
    }
}
