/*
 * Checks JSON manifests sent to a device and reduces them to a Prepared pair: a cleaned data
 * object for playback and a map of media assets keyed by SHA-256 hash. Three entry points handle a
 * live layout, priority broadcasts and a schedule. Each one passes playlist rows through mediaRow,
 * which drops rows with an unlisted MIME type, a malformed id or hash, or a size outside
 * 1..CAPACITY. Media maps keep the first row seen for each hash. The layout and schedule paths
 * then check the summed size of the distinct assets against CAPACITY.
 */
package com.lorrira.prism.prototypeviewer

import java.time.OffsetDateTime
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object TabletManifest {
    /**
     * data is the cleaned manifest, and media lists each distinct asset once, in the order it was
     * first met.
     */
    data class Prepared(val data: JSONObject, val media: Map<String, JSONObject>)

    /**
     * Only length and character set are checked, not hyphen positions, so a string of 36 hyphens
     * also matches.
     */
    private val idPattern = Regex("[0-9a-fA-F-]{36}")
    /**
     * Only lowercase hex passes, so an uppercase hash is rejected.
     */
    val hashPattern = Regex("[0-9a-f]{64}")
    private val types = setOf("image/jpeg", "image/png", "image/webp", "image/gif", "video/mp4", "video/webm")

    // Upper bound in bytes for a single asset and for the total of all referenced media
    private const val CAPACITY = 2_147_483_648L

    /**
     * The text must carry an explicit offset, otherwise DateTimeParseException is thrown;
     * preparePriority catches this, but prepare does not.
     */
    private fun timestampMillis(value: String): Long = OffsetDateTime.parse(value).toInstant().toEpochMilli()

    /**
     * A missing key throws JSONException, and a different device_id or a revision that is not a
     * hash fails require with IllegalArgumentException.
     */
    private fun identity(raw: JSONObject, deviceId: String): String {
        val revision = raw.getString("revision")
        require(raw.getString("device_id") == deviceId && hashPattern.matches(revision))
        return revision
    }

    private fun mediaRow(row: JSONObject): JSONObject? {
        // Parameters are stripped and the type is lowercased, so "IMAGE/PNG; q=1" becomes
        // "image/png".
        val type = row.optString("mime_type").substringBefore(';').lowercase(Locale.ROOT)
        val id = row.optString("asset_id")
        val hash = row.optString("sha256")
        // optLong gives 0 when bytes is absent or not numeric, and 0 is outside 1..CAPACITY, so
        // such rows are rejected.
        val bytes = row.optLong("bytes")
        if (type !in types || !idPattern.matches(id) || !hashPattern.matches(hash) || bytes !in 1L..CAPACITY) return null
        val output = JSONObject()
        // Only these keys are copied, and mime_type, sha256 and bytes are then rewritten with
        // their checked values.
        listOf("asset_id", "campaign_id", "assignment_id", "playlist_item_id", "playback_id", "name", "width", "height", "display_seconds", "playback_seconds", "duration_seconds", "fit", "transition").forEach {
            if (row.has(it)) output.put(it, row.get(it))
        }
        return output.put("mime_type", type).put("sha256", hash).put("bytes", bytes)
    }

    /**
     * Works on a copy parsed from raw's text, so raw is left unchanged. There is no device check,
     * and zones without a playlist are left as they are.
     */
    fun prepareRegieLayout(raw: JSONObject): Prepared {
        val data = JSONObject(raw.toString())
        require(hashPattern.matches(data.getString("revision")))
        val zones = data.getJSONObject("layout").getJSONArray("zones")
        require(zones.length() in 1..64)
        val media = linkedMapOf<String, JSONObject>()
        for (zoneIndex in 0 until zones.length()) {
            val zone = zones.getJSONObject(zoneIndex)
            val playlist = zone.optJSONArray("playlist") ?: continue
            val accepted = JSONArray()
            for (index in 0 until playlist.length()) {
                // A playlist entry that is not an object throws, which aborts the whole layout.
                val row = playlist.getJSONObject(index)
                val safe = mediaRow(row)
                if (safe != null) {
                    // When a hash repeats, the map keeps the first row's metadata, while accepted
                    // still receives this row.
                    media.putIfAbsent(safe.getString("sha256"), safe)
                    accepted.put(safe)
                }
            }
            zone.put("playlist", accepted)
        }
        // The sum counts each hash once, so one 1 GB asset used in three zones adds only 1 GB.
        require(media.values.sumOf { it.getLong("bytes") } <= CAPACITY) { "Das Live-Layout ist zu groß." }
        return Prepared(data, media)
    }

    /**
     * Invalid broadcast rows are skipped instead of failing the call, and no total size check is
     * made.
     */
    fun preparePriority(raw: JSONObject, deviceId: String): Prepared {
        val revision = identity(raw, deviceId)
        val input = raw.optJSONArray("priority_broadcasts") ?: JSONArray()
        val media = linkedMapOf<String, JSONObject>()
        val rows = JSONArray()
        for (index in 0 until input.length()) {
            val row = input.optJSONObject(index) ?: continue
            val id = row.optString("id")
            if (!idPattern.matches(id)) continue
            val from = runCatching { timestampMillis(row.getString("starts_at")) }.getOrNull() ?: continue
            val until = runCatching { timestampMillis(row.getString("ends_at")) }.getOrNull() ?: continue
            // Drops rows whose interval is empty or inverted and rows that have already ended;
            // rows starting later are kept.
            if (until <= from || until <= System.currentTimeMillis()) continue
            val severity = row.optString("severity")
            val mode = row.optString("mode")
            if (severity !in setOf("info", "important", "warning", "emergency") || mode !in setOf("live", "drill")) continue
            val output = JSONObject().put("id", id).put("title", row.optString("title").take(180)).put("message", row.optString("message").take(20_000)).put("severity", severity).put("mode", mode).put("priority", row.optInt("priority", 100)).put("from", from).put("until", until)
            row.optJSONObject("media")?.let { declared ->
                mediaRow(declared)?.takeIf { it.getLong("bytes") <= 104_857_600 }?.let {
                    media.putIfAbsent(it.getString("sha256"), it)
                    output.put("media", it)
                }
            }
            rows.put(output)
        }
        return Prepared(JSONObject().put("revision", revision).put("rows", rows), media)
    }

    fun prepare(raw: JSONObject, deviceId: String, allowed: JSONArray): Prepared {
        val revision = identity(raw, deviceId)
        val media = linkedMapOf<String, JSONObject>()
        val guardedInput = raw.optJSONArray("booking_guarded_campaigns") ?: JSONArray()
        val approved = (0 until allowed.length()).map { allowed.getString(it) }.toSet()
        // Guarded campaign ids that are absent from allowed become the blocked list.
        val verifiableBlocked = (0 until guardedInput.length()).map { guardedInput.getString(it) }.filter { it !in approved }

        // The nested function shares media, so the final size check covers windows, fallback, the
        // flat playlist and layout zones together. With a null input the loop runs zero times, so
        // input!! is not reached.
        fun playlistRows(input: JSONArray?): JSONArray {
            val output = JSONArray()
            for (index in 0 until (input?.length() ?: 0)) {
                val entry = input!!.getJSONObject(index)
                val safe = mediaRow(entry) ?: continue
                media.putIfAbsent(safe.getString("sha256"), safe)
                output.put(safe)
            }
            return output
        }

        val schedule = raw.optJSONObject("schedule")
        val data = JSONObject()
            .put("revision", revision)
            .put("blocked", JSONArray(verifiableBlocked))
            .put("configuration_revision", raw.optString("configuration_revision").takeIf { hashPattern.matches(it) })
            .put("guarded", guardedInput)
            .put("locked", raw.optJSONObject("device_control")?.optBoolean("locked") ?: false)
            .put("rotation", raw.optJSONObject("device_control")?.optInt("display_rotation") ?: 0)
            .put("display", raw.optJSONObject("device_control"))
            .put("screen_profile", raw.optJSONObject("profile"))
            .put("hours", raw.optJSONObject("profile")?.optJSONObject("operating_hours"))
        // A schedule yields windows plus a fallback; without one, the flat playlist and campaigns
        // are used.
        if (schedule != null) {
            val windows = JSONArray()
            val source = schedule.getJSONArray("windows")
            for (index in 0 until source.length()) {
                val item = source.getJSONObject(index)
                val end = timestampMillis(item.getString("ends_at"))
                // Ended windows are skipped before starts_at is parsed, so a bad start only throws
                // for windows that are still open.
                if (end <= System.currentTimeMillis()) continue
                windows.put(
                    JSONObject()
                        .put("from", timestampMillis(item.getString("starts_at")))
                        .put("until", end)
                        .put("playlist", playlistRows(item.optJSONArray("playlist"))),
                )
            }
            data.put("windows", windows).put("fallback", playlistRows(schedule.optJSONArray("fallback")))
        } else {
            data.put("playlist", playlistRows(raw.optJSONArray("playlist")))
                .put("campaigns", raw.optJSONArray("campaigns") ?: JSONArray())
        }
        raw.optJSONObject("layout")?.let { layout ->
            val safeLayout = JSONObject(layout.toString())
            val zones = safeLayout.optJSONArray("zones")
            if (zones != null) {
                for (index in 0 until zones.length()) {
                    val zone = zones.getJSONObject(index)
                    // A playlist value that is not an array becomes an empty array, and zones
                    // without the key are kept as they are.
                    if (zone.has("playlist"))
                        zone.put("playlist", playlistRows(zone.optJSONArray("playlist")))
                }
            }
            data.put("layout", safeLayout)
        }
        require(media.values.sumOf { it.getLong("bytes") } <= CAPACITY) { "Der Sendeplan ist zu groß." }
        return Prepared(data, media)
    }
}
