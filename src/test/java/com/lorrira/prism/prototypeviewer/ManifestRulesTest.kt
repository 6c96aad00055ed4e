/*
 * Checks TabletManifest's preparation functions on hand-built JSON: prepare for playlist and
 * schedule, preparePriority for urgent rows, prepareRegieLayout for zones. Each test builds a
 * manifest with raw() and row(), then reads the prepared data and its media map, keyed by sha256,
 * or expects IllegalArgumentException through refused().
 */
package com.lorrira.prism.prototypeviewer

import java.time.OffsetDateTime
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** TabletManifest's rules: valid rows, identity, guarded campaigns, ended rows, size cap and zone bounds. */
class ManifestRulesTest : Harness() {
    /**
     * 64 lowercase hex characters; the uppercase form of the same value is refused in the second
     * test.
     */
    private val rev = "ab".repeat(32)

    /**
     * The default hash is n as 64-digit zero-padded hex, so n = 2 gives 63 zeros and a 2. Rows
     * built with the same n share a hash and so one medium.
     */
    private fun row(name: String, n: Int = 1, bytes: Long = 10, type: String = "image/png", id: String = UUID.randomUUID().toString(),
        hash: String = "%064x".format(n)) = JSONObject().put("name", name).put("title", name).put("mime_type", type)
        .put("asset_id", id).put("sha256", hash).put("bytes", bytes)

    /**
     * device_id d is the one every accepted call passes; e is refused.
     */
    private fun raw(vararg rows: JSONObject) = JSONObject().put("revision", rev).put("device_id", "d").put("playlist", JSONArray(rows.toList()))
    private fun names(a: JSONArray, key: String = "name") = (0 until a.length()).map { a.getJSONObject(it).getString(key) }
    private fun at(hours: Long) = OffsetDateTime.now().plusHours(hours).toString()
    private fun refused(block: () -> Unit) = assertThrows(IllegalArgumentException::class.java, block)

    @Test
    fun `rows with a bad type, id, hash or size are dropped`() {
        // Each row but ok breaks one rule: text/plain as type, an id that is not a UUID, an
        // uppercase hash, zero bytes, and 2^31 + 1 bytes.
        val p = TabletManifest.prepare(raw(row("ok", type = "Video/MP4; codecs=x"), row("type", 2, type = "text/plain"),
            row("id", 3, id = "x"), row("hash", hash = "AB".repeat(32)), row("none", 4, 0), row("big", 5, 2_147_483_649)), "d", JSONArray())
        val rows = p.data.getJSONArray("playlist")
        assertEquals(listOf("ok"), names(rows))
        assertEquals("video/mp4", rows.getJSONObject(0).getString("mime_type"))
        // Only ok's medium remains; the hash row also used n = 1 but carried its own uppercase
        // hash instead.
        assertEquals(setOf("%064x".format(1)), p.media.keys)
    }

    @Test
    fun `another device or a bad revision is refused, guarded campaigns stay blocked unless allowed`() {
        refused { TabletManifest.prepare(raw(), "e", JSONArray()) }
        refused { TabletManifest.preparePriority(raw(), "e") }
        refused { TabletManifest.prepare(raw().put("revision", rev.uppercase()), "d", JSONArray()) }
        val guarded = raw().put("booking_guarded_campaigns", JSONArray(listOf("a", "b", "c")))
        // Guarded a, b and c minus the allowed b leaves a and c in blocked.
        assertEquals("[\"a\",\"c\"]", TabletManifest.prepare(guarded, "d", JSONArray(listOf("b"))).data.getJSONArray("blocked").toString())
    }

    @Test
    fun `ended windows and ended priority rows are left out`() {
        fun window(from: Long, until: Long, row: JSONObject) =
            JSONObject().put("starts_at", at(from)).put("ends_at", at(until)).put("playlist", JSONArray().put(row))
        // The old window ended an hour ago; the second runs from an hour ago to an hour ahead.
        val schedule = JSONObject().put("windows", JSONArray(listOf(window(-2, -1, row("old", 2)), window(-1, 1, row("now")))))
        val p = TabletManifest.prepare(raw().put("schedule", schedule), "d", JSONArray())
        val windows = p.data.getJSONArray("windows")
        assertEquals(listOf("now"), (0 until windows.length()).flatMap { names(windows.getJSONObject(it).getJSONArray("playlist")) })
        // The old row's medium (n = 2) is absent because its window has ended.
        assertEquals(setOf("%064x".format(1)), p.media.keys)
        fun urgent(name: String, from: Long, until: Long) = JSONObject().put("id", UUID.randomUUID().toString()).put("title", name)
            .put("starts_at", at(from)).put("ends_at", at(until)).put("severity", "info").put("mode", "live")
        val urgent = raw().put("priority_broadcasts", JSONArray(listOf(urgent("ended", -2, -1), urgent("now", -1, 1), urgent("later", 1, 2))))
        // The ended row is dropped, but one starting in an hour stays, so rows are kept ahead of
        // their start.
        assertEquals(listOf("now", "later"), names(TabletManifest.preparePriority(urgent, "d").data.getJSONArray("rows"), "title"))
    }

    @Test
    fun `more than 2 GiB of media and zone counts outside 1 to 64 are refused`() {
        val gib = 1L shl 30
        // Three 1 GiB rows, but a and again share hash n = 1, so the media come to exactly 2 GiB
        // and pass. One byte more is refused, so the cap counts each distinct medium once and
        // allows exactly 2 GiB.
        TabletManifest.prepare(raw(row("a", 1, gib), row("again", 1, gib), row("b", 2, gib)), "d", JSONArray())
        refused { TabletManifest.prepare(raw(row("a", 1, gib), row("b", 2, gib + 1)), "d", JSONArray()) }
        fun layout(zones: Int) = JSONObject().put("revision", rev).put("layout", JSONObject().put("zones", JSONArray(List(zones) { JSONObject() })))
        // Zone counts from 1 to 64 pass; 0 and 65 are refused.
        TabletManifest.prepareRegieLayout(layout(64))
        refused { TabletManifest.prepareRegieLayout(layout(0)) }
        refused { TabletManifest.prepareRegieLayout(layout(65)) }
    }
}
