/*
 * Drives MainActivity end to end against PrismBackend: a test pairs a device, launches, opens the
 * page channel and waits with until(). It waits for reports the app sends to the backend or for
 * messages it posts to the page. Playback order and proofs come from the playback-state,
 * proof-of-play and priority-events reports. Regie sessions are started and stopped with queued
 * commands and followed through regie-state. A few tests call parts directly: TvVideoPlayback on a
 * plain Activity, the media interceptor's Range handling, and MainActivity.rowsNow on hand-built
 * data.
 */
package com.lorrira.prism.prototypeviewer

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import java.io.File
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** What plays, proofs, priority broadcasts, regie live and the page's local origin, through MainActivity. */
class PlaybackJobsTest : Harness() {
    /**
     * Turns each playback-state report into its row's name via the stored manifest's asset ids;
     * getValue throws if a report names an asset the manifest lacks.
     */
    private fun names(device: JSONObject): List<String> {
        val rows = store.readManifest().getJSONArray("playlist")
        val byId = (0 until rows.length()).map(rows::getJSONObject).associate { it.getString("asset_id") to it.getString("name") }
        return received(device, "playback-state").map { byId.getValue(it["media_asset_id"] as String) }
    }

    /**
     * The session expires 900 s ahead. extra is raw JSON placed after payload, so it must start
     * with a comma, as the intro test's does.
     */
    private fun liveStart(device: JSONObject, session: String, extra: String = "") = command(device, """{"kind":"regie_live_start",
        "payload":{"session_id":"$session","expires_at":"${Instant.now().plusSeconds(900)}",
        "source":{"type":"video","url":"https://live.example/stream.mp4","muted":true}}$extra}""")

    /**
     * Regie states in the order the backend received them.
     */
    private fun states(device: JSONObject) = received(device, "regie-state").map { it["state"] }

    @Test
    fun `paid content plays in order and skips a blocked campaign`() {
        val device = device(paid = true)
        val page = page(launch())
        // 500 ms looper steps for up to 60 s of wall time, until three plays are reported.
        until(step = 500, seconds = 60) { received(device, "playback-state").size >= 3 }
        // The synced manifest holds three rows. The expected Rot, Clip, Rot shows that the row
        // listed between them is skipped and that the order wraps round.
        assertEquals(listOf("Rot", "Clip", "Rot"), names(device).take(3))
        assertTrue(messages(page, "show").any { it.optString("kind") == "image" })
    }

    @Test
    fun `a played row reaches the server as a proof`() {
        val device = device(paid = true)
        page(launch())
        until(step = 1_000, seconds = 60) { received(device, "proof-of-play").isNotEmpty() }
        val proof = (received(device, "proof-of-play")[0]["events"] as List<*>)[0] as Map<*, *>
        // The proof names the revision of the manifest the row was played from.
        assertEquals(store.readManifest().getString("revision"), proof["manifest_revision"])
    }

    @Test
    fun `a priority row shows over the content and its proof is sent`() {
        // One emergency drill row at priority 500, with green.png as its media.
        val device = device(paid = true, content = """{"priority_broadcasts":[{"id":"${UUID.randomUUID()}",
            "title":"Evakuierung","message":"Bitte das Gebäude verlassen.","severity":"emergency","mode":"drill",
            "priority":500,"starts_at":"today 00:00","ends_at":"tomorrow 23:59","media":{"file":"green.png"}}]}""")
        val page = page(launch())
        // The page must receive the row first; then a report of it must reach the backend, in 1 s
        // steps.
        until { messages(page, "priority").any { it.optJSONObject("row")?.optString("title") == "Evakuierung" } }
        until(step = 1_000, seconds = 60) { received(device, "priority-events").isNotEmpty() }
        assertEquals(1, (received(device, "priority-events")[0]["events"] as List<*>).size)
    }

    @Test
    fun `a regie start plays its intro, goes live, and a stop returns`() {
        val device = device()
        val page = page(launch())
        val session = UUID.randomUUID().toString()
        // The intro is given as a file; after going live it is the only file stored under
        // regie-media.
        liveStart(device, session, ""","intro":{"file":"intro.mp4"}""")
        until { "live" in states(device) }
        val live = messages(page, "live").last().getJSONObject("source")
        assertEquals("https://live.example/stream.mp4", live.getString("url"))
        assertEquals(1, File(RuntimeEnvironment.getApplication().filesDir, "prism-tablet/regie-media").list()!!.size)
        command(device, """{"kind":"regie_live_stop","payload":{"session_id":"$session"}}""")
        until { "returned" in states(device) }
        // After the stop the page gets a live message whose source is null.
        assertTrue(messages(page, "live").last().isNull("source"))
    }

    @Test
    fun `a live broadcast follows the audio command and returns when it expires`() {
        val device = device()
        val page = page(launch())
        val session = UUID.randomUUID().toString()
        // An embed source with no muted field, expiring 120 s ahead.
        command(device, """{"kind":"regie_live_start","payload":{"session_id":"$session","expires_at":"${Instant.now().plusSeconds(120)}",
            "source":{"type":"embed","url":"https://live.example/embed"}}}""")
        until { "live" in states(device) }
        val audio = command(device, """{"kind":"regie_audio","payload":{"session_id":"$session","muted":false}}""")
        // Matching the audio command's id keeps an earlier ack for the start command from ending
        // the wait.
        until { received(device, "ack").any { it["id"] == audio && it["status"] == "acknowledged" } }
        assertEquals(false, messages(page, "live").last().getJSONObject("source").getBoolean("muted"))
        // Each pass advances the looper 5 s; the wait ends once the expiry has turned the session
        // to returned.
        until(step = 5_000) { "returned" in states(device) }
    }

    @Test
    fun `layout zones each run their playlist, and rotation and brightness reach the page`() {
        // Rotation 90 and brightness 40. Zone links has its own five-second playlist while rechts
        // has none, yet the test expects a show in both.
        device(paid = true, content = """{"device_control":{"display_rotation":90,"brightness":40},"layout":{"zones":[
            {"id":"links","x":0,"y":0,"width":50,"height":100,"playlist":[{"file":"green.png","display_seconds":5}]},
            {"id":"rechts","x":50,"y":0,"width":50,"height":100}]}}""")
        val page = page(launch())
        until { messages(page, "show").map { it.getString("zone") }.containsAll(listOf("links", "rechts")) }
        assertEquals(listOf("links", "rechts"), messages(page, "zones").last().getJSONArray("zones").let { zones ->
            (0 until zones.length()).map { zones.getJSONObject(it).getString("id") } })
        val display = messages(page, "display").last()
        assertEquals(90, display.getInt("rotation"))
        assertEquals(40, display.getInt("brightness"))
    }

    @Test
    fun `outside the operating hours the screen stays dark`() {
        // Operating hours whose start equals their end, which the test expects to keep the display
        // dark.
        device(paid = true, content = """{"profile":{"operating_hours":{"start":"00:00","end":"00:00"}}}""")
        val page = page(launch())
        until { messages(page, "display").any { it.getBoolean("dark") } }
        // While dark, no show message reaches the page at all.
        assertTrue(messages(page, "show").isEmpty())
    }

    @Test
    fun `a live source that fails is reported failed`() {
        val device = device()
        val activity = launch()
        page(activity)
        liveStart(device, UUID.randomUUID().toString())
        until { "live" in states(device) }
        // Fed straight into the activity as if the page had sent it, without going through the
        // port.
        activity.receivePlayerMessage("""{"type":"live_failed","message":"kein Bild"}""")
        until { "failed" in states(device) }
    }

    @Test
    fun `a held clip stays paused without a stall error`() {
        // A plain Activity hosts TvVideoPlayback alone, without MainActivity.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = FrameLayout(activity).also(activity::setContentView)
        val events = mutableListOf<String>()
        // Only the event kind is recorded.
        val video = TvVideoPlayback(root, Handler(Looper.getMainLooper())) { _, kind, _ -> events += kind }
        video.start(View(activity).also(root::addView), "clip", File("stubs/content/clip.mp4"), 0, TvVideoPlayback.Layout("contain", 100, 0), false, 0)
        until { "started" in events }
        video.hold("clip")
        // Real time passes while the clip is held and before the looper runs again. The wait then
        // ends on an error or on more than five position events, and only the latter passes.
        Thread.sleep(4_500)
        until { "error" in events || events.count { it == "position" } > 5 }
        assertFalse("error" in events)
        video.stop()
    }

    @Test
    fun `a range request gets exactly its bytes`() {
        device(paid = true)
        val activity = launch()
        until { store.readManifest().has("revision") }
        val hash = store.readManifest().getJSONArray("playlist").getJSONObject(0).getString("sha256")
        val bytes = store.media(hash).readBytes()
        // A null range sends no Range header; the response must not be null.
        fun get(range: String?) = request(activity, MainActivity.ORIGIN + "media/$hash", range?.let { mapOf("Range" to it) } ?: emptyMap())!!
        // The range is inclusive: 10-19 is ten bytes, offsets 10 to 19.
        val part = get("bytes=10-19")
        assertEquals(206, part.statusCode)
        assertEquals("bytes 10-19/${bytes.size}", part.responseHeaders["Content-Range"])
        assertArrayEquals(bytes.copyOfRange(10, 20), part.data.readBytes())
        // The rules at the file's edges: a suffix, an end past the file, a start past it, no range at all.
        assertArrayEquals(bytes.copyOfRange(bytes.size - 5, bytes.size), get("bytes=-5").data.readBytes())
        // An end past the file is cut to the last byte, size - 1.
        assertEquals("bytes 100-${bytes.size - 1}/${bytes.size}", get("bytes=100-999999").responseHeaders["Content-Range"])
        // A start equal to the size lies past the last byte, so 416.
        assertEquals(416, get("bytes=${bytes.size}-").statusCode)
        assertArrayEquals(bytes, get(null).data.readBytes())
        // A hash with no stored file gives 404.
        assertEquals(404, request(activity, MainActivity.ORIGIN + "media/stale")!!.statusCode)
    }

    @Test
    fun `the schedule window that holds now applies, else the fallback, and blocked campaigns are left out`() {
        fun row(name: String, campaign: String = "a") = JSONObject().put("name", name).put("campaign_id", campaign)
        val data = JSONObject().put("blocked", JSONArray().put("b"))
            .put("windows", JSONArray().put(JSONObject().put("from", 100).put("until", 200)
                .put("playlist", JSONArray().put(row("Fenster")).put(row("Gesperrt", "b")))))
            .put("fallback", JSONArray().put(row("Ersatz")))
        fun names(now: Long) = MainActivity.rowsNow(data, now).let { rows -> (0 until rows.length()).map { rows.getJSONObject(it).getString("name") } }
        // The window covers 100 up to but not including 200, so 100 uses it while 200 and 99 fall
        // back; the blocked b row never appears.
        assertEquals(listOf("Fenster"), names(100))
        assertEquals(listOf("Ersatz"), names(200))
        assertEquals(listOf("Ersatz"), names(99))
        // Without windows, the plain playlist applies at any time.
        assertEquals(1, MainActivity.rowsNow(JSONObject().put("playlist", JSONArray().put(row("Plan"))), 0).length())
    }
}
