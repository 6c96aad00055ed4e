package com.lorrira.prism.prototypeviewer

import android.os.Handler
import android.os.Looper
import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** TabletControl's report queue, regie start, extend and stop rules and screenshot delivery, against the stand-in. */
class ControlRulesTest : Harness() {
    @Volatile private var token: String? = null
    private val asked = AtomicInteger()
    private var polls = 0
    private val lives = mutableListOf<JSONObject>()
    private val captures = mutableListOf<(JSONObject?, String) -> Unit>()
    private val control by lazy {
        TabletControl(api, store, Handler(Looper.getMainLooper()), { asked.incrementAndGet(); token }, { lives += it }, { _, _, _ -> },
            { polls++; "landscape" }, { captures += it }, { 0 })
    }

    @After
    fun shut() = control.close()

    private fun JSONObject.listen() = getString("token").also { token = it; control.resume() }

    private fun start(device: JSONObject, session: String, expires: Instant = Instant.now().plusSeconds(900), url: String = "https://live.example/a.mp4",
        type: String = "video", kind: String = "start", extra: String = "") = command(device, """{"kind":"regie_live_$kind","payload":
        {"session_id":"$session","expires_at":"$expires","source":{"type":"$type","url":"$url"}}$extra}""")

    @Test
    fun `reports wait for a token and only the newest 30 are sent`() {
        val device = device()
        repeat(31) { control.report("s$it", "live") }
        until { asked.get() == 31 }
        device.listen()
        until { received(device, "regie-state").size >= 30 }
        assertEquals((1..30).map { "s$it" }, received(device, "regie-state").map { it["session_id"] })
    }

    @Test
    fun `bad starts fail, an extend keeps the preparation and a stop of another session only returns`() {
        val device = device()
        device.listen()
        val session = UUID.randomUUID().toString()
        val bad = listOf(start(device, session, Instant.now().minusSeconds(1)), start(device, session, url = "http://live.example/a.mp4"),
            start(device, session, url = "https://u:p@live.example/a.mp4"), start(device, session, type = "rtmp"), start(device, "s1"))
        start(device, session, extra = ""","intro":{"file":"intro.mp4"}""")
        until { lives.isNotEmpty() }
        val intro = lives[0].getString("intro_hash")
        val expires = Instant.now().plusSeconds(1800)
        start(device, session, expires, kind = "extend")
        until { lives.size == 2 }
        assertEquals(listOf(true, intro, "$expires"), listOf("media_ready", "intro_hash", "expires_at").map(lives[1]::get))
        assertEquals(intro, store.readRegie().getString("intro_hash"))
        val stop = command(device, """{"kind":"regie_live_stop","payload":{"session_id":"s2"}}""")
        until { received(device, "regie-state").any { it["session_id"] == "s2" && it["state"] == "returned" } }
        val acks = received(device, "ack").associate { it["id"] to it["status"] }
        assertEquals(bad.map { "failed" } + "acknowledged", (bad + stop).map(acks::get))
        assertEquals(2, lives.size)
        assertEquals(session, store.readRegie().getString("session_id"))
    }

    @Test
    fun `a screenshot command delivered again while its capture runs is captured once`() {
        val device = device()
        device.listen()
        val id = command(device, """{"kind":"capture_screenshot","payload":{}}""")
        until { captures.isNotEmpty() }
        val seen = polls
        until { polls > seen + 2 }
        captures[0](JSONObject().put("image_base64", "AAAA"), "")
        until { received(device, "ack").isNotEmpty() }
        assertEquals(listOf(id to "acknowledged"), received(device, "ack").map { it["id"] to it["status"] })
        assertEquals(1, captures.size)
        assertEquals(1, received(device, "screenshots").size)
    }
}
