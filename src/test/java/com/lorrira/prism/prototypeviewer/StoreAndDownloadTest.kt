/*
 * Tests TabletStore and PrismTabletApi.download directly, without launching the activity. The
 * store test writes every saved file and media folder, prunes, then clears the binding and expects
 * a fresh state. The download test pairs through device(), fetches the manifest and downloads rows
 * with altered sizes, hashes and ids.
 */
package com.lorrira.prism.prototypeviewer

import java.io.File
import java.io.IOException
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** TabletStore's empty reads, unlink and prune; PrismTabletApi.download's checks against the stand-in. */
class StoreAndDownloadTest : Harness() {
    @Test
    fun `prune keeps only what it is told and a cleared store is a fresh install`() {
        store.saveCredentials(JSONObject().put("token", "t"))
        assertEquals("t", store.credentials()!!.getString("token"))
        // Every save writes its file, so the clear below has something to remove.
        listOf(store::saveManifest, store::saveRegie, store::savePriority, store::saveTvPairing).forEach { it(JSONObject().put("a", 1)) }
        listOf(store::saveQueue, store::savePriorityQueue).forEach { it(JSONArray().put(1)) }
        listOf("a", "b", "c").forEach { store.media(it).writeText(it); store.transitionMedia(it).writeText(it) }
        store.prune(setOf("a"))
        // Media and transition media live in separate folders and are pruned by separate sets.
        store.pruneTransitions(setOf("b"))
        assertEquals(listOf("a"), store.media("a").parentFile!!.list()!!.toList())
        assertEquals(listOf("b"), store.transitionMedia("b").parentFile!!.list()!!.toList())
        store.clearTvBinding()
        assertNull(store.credentials())
        // Once cleared, each read gives an empty object or array, and no file remains under
        // prism-tablet.
        assertEquals(listOf("{}", "[]", "{}", "{}", "[]", "{}"), listOf(store.readManifest(), store.readQueue(), store.readRegie(),
            store.readPriority(), store.readPriorityQueue(), store.readTvPairing()).map { it.toString() })
        assertEquals(emptyList<File>(), File(RuntimeEnvironment.getApplication().filesDir, "prism-tablet").walk().filter { it.isFile }.toList())
    }

    @Test
    fun `download keeps a complete file, never reports 100 and refuses wrong bytes or status without leaving files`() {
        val device = device()
        val token = device.getString("token")
        // Unpaid, the manifest call fails with 402.
        assertEquals(402, assertThrows(PrismHttpError::class.java) { api.manifest(token) }.status)
        backend.paid.add(device.getString("id"))
        val (red, blue, clip) = api.manifest(token).getJSONArray("playlist").let { rows -> (0..2).map(rows::getJSONObject) }
        // A zero-filled file of the right size already exists. Afterwards it is still all zeros,
        // so download neither fetched it again nor replaced it.
        val kept = store.media(red.getString("sha256")).apply { writeBytes(ByteArray(red.getInt("bytes"))) }
        api.download(token, red)
        assertTrue(kept.readBytes().all { it == 0.toByte() })
        val progress = mutableListOf<Int>()
        api.download(token, blue) { progress += it }
        // Blue's only progress report is 99.
        assertEquals(listOf(99), progress)
        fun clip(key: String, value: Any) = JSONObject(clip.toString()).put(key, value)
        val size = clip.getLong("bytes")
        // One byte short reports an invalid size; one byte over or a wrong hash reports a failed
        // check.
        listOf(clip("bytes", size - 1) to "Ungültige Dateigröße", clip("bytes", size + 1) to "Medienprüfung fehlgeschlagen",
            clip("sha256", "0".repeat(64)) to "Medienprüfung fehlgeschlagen").forEach { (row, message) ->
            assertEquals(message, assertThrows(IOException::class.java) { api.download(token, row) }.message)
        }
        // An asset id the backend lacks gives 404.
        val missing = assertThrows(PrismHttpError::class.java) { api.download(token, clip("asset_id", UUID.randomUUID().toString())) }
        assertEquals(404, missing.status)
        // Only red and blue remain, so none of the failed downloads left a file.
        assertEquals(setOf(red, blue).map { it.getString("sha256") }.toSet(), kept.parentFile!!.list()!!.toSet())
    }
}
