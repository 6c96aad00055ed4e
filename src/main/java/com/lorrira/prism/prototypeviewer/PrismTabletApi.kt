/*
 * Talks to the device backend: each public call builds an optional JSON body and goes through
 * request, which POSTs when a body is given and otherwise GETs, then parses a JSON object from a
 * 200 reply. Any other status raises PrismHttpError. Every connection comes from connect, with
 * fixed timeouts, no redirect following and, when given, a device token in the Authorization
 * header. download streams a media file into a temp file beside its store destination, checks size
 * and SHA-256, and only then renames it into place.
 */
package com.lorrira.prism.prototypeviewer

import android.os.SystemClock

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

import org.json.JSONArray
import org.json.JSONObject

class PrismTabletApi(private val store: TabletStore, appVersion: String) {
    /**
     * Sent as software_version in several bodies and inside the User-Agent header.
     */
    private val version = "android-$appVersion"

    fun startTvPairing() = request("tv-pairing/start/", body = JSONObject())
    fun pollTvPairing(pairing: JSONObject) = request("tv-pairing/claim/", body = JSONObject().put("id", pairing.getString("id")).put("secret", pairing.getString("secret")).put("software_version", version))
    fun unlinkTv(token: String) = request("tv-pairing/unlink/", token, JSONObject())

    /**
     * Sends serial and code, then renames the reply's device_id, device_name and device_token to
     * id, name and token; any missing field throws JSONException.
     */
    fun activate(code: String): JSONObject {
        val data = request("activate/", body = JSONObject()
            .put("hardware_serial", BuildConfig.DEVICE_SERIAL)
            .put("activation_code", code)
            .put("software_version", version)
            .put("capabilities", JSONObject().put("platform", "android").put("offline_playback", true)))
        return JSONObject()
            .put("id", data.getString("device_id"))
            .put("name", data.getString("device_name"))
            .put("token", data.getString("device_token"))
    }

    fun heartbeat(token: String, metrics: JSONObject) = request("heartbeat/", token, JSONObject().put("software_version", version).put("metrics", metrics))
    fun manifest(token: String) = request("manifest/", token)
    fun allowed(token: String) = request("booking-playback/", token).getJSONArray("allowed_campaigns")
    fun proofs(token: String, batch: JSONArray) = request("proof-of-play/", token, JSONObject().put("events", batch))
    fun playback(token: String, state: JSONObject) = request("playback-state/", token, state)
    /**
     * The query carries fixed regie flags plus the orientation; a reply without a command object
     * yields null.
     */
    fun command(token: String, orientation: String): JSONObject? = request(
        "commands/next/?regie_intro=1&regie_transitions=1&regie_audio=1&regie_background=2&regie_layouts=1&regie_orientation=$orientation",
        token
    ).optJSONObject("command")

    /**
     * Message defaults to empty, so the body always has both fields.
     */
    fun acknowledge(token: String, id: String, status: String, message: String = "") =
        request("commands/$id/ack/", token, JSONObject().put("status", status).put("message", message))

    fun regie(token: String, state: JSONObject) = request("regie-state/", token, state)
    fun screenshot(token: String, image: JSONObject) = request("screenshots/", token, image)
    fun priorityProofs(token: String, events: JSONArray) =
        request("priority-events/", token, JSONObject().put("events", events))

    fun download(
        token: String, row: JSONObject, transitionPath: String? = null,
        deadline: Long = Long.MAX_VALUE, onProgress: ((Int) -> Unit)? = null
    ) {
        val hash = row.getString("sha256")
        val size = row.getLong("bytes")
        // Transition files and regular media live in separate store locations, both keyed by hash.
        val destination = if (transitionPath == null) store.media(hash) else store.transitionMedia(hash)
        // An existing file of the expected length counts as done without rehashing; a file of any
        // other length is fetched again.
        if (destination.isFile && destination.length() == size) return
        val connection = connect(
            if (transitionPath == null) "media/${row.getString("asset_id")}/" else transitionPath,
            token
        )
        if (transitionPath != null) {
            // Transition timeouts come from the time left before the deadline, clamped to 1..6000
            // ms; e.g. 2500 ms left gives 2500, a passed deadline gives 1.
            val budget = (deadline - SystemClock.elapsedRealtime()).coerceIn(1, 6_000).toInt()
            connection.connectTimeout = budget
            connection.readTimeout = budget
        }
        // Holds the temp file so finally deletes it on any failure; after a successful rename the
        // old path no longer exists.
        var partial: File? = null
        try {
            connection.requireSuccess()
            // Created in the destination's directory, so the later renameTo moves it within that
            // directory.
            val temporary = File.createTempFile("$hash-", ".part", destination.parentFile)
            partial = temporary
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            var lastProgress = 0
            connection.inputStream.use { input ->
                FileOutputStream(temporary).use { output ->
                    val buffer = ByteArray(65_536)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        // Checked after each chunk, so an interrupt or passed deadline is seen
                        // only once a read returns.
                        if (Thread.currentThread().isInterrupted ||
                            SystemClock.elapsedRealtime() > deadline) {
                            throw IOException("Medienabruf abgelaufen oder abgebrochen.")
                        }
                        total += count
                        // A server sending more than the declared size is stopped before the
                        // excess is written.
                        if (total > size) throw IOException("Ungültige Dateigröße")
                        digest.update(buffer, 0, count)
                        output.write(buffer, 0, count)
                        // Progress is capped at 99 and reported only in steps of at least 5; e.g.
                        // size 1000, total 120 gives 12, reported because 12 - 0 >= 5.
                        if (onProgress != null && size > 0) {
                            val progress = minOf(
                                (total * 100 / size).toInt(),
                                99
                            )
                            if (progress - lastProgress >= 5) {
                                onProgress(progress)
                                lastProgress = progress
                            }
                        }
                    }
                    // Forces the written data to the device before the stream closes and the file
                    // is renamed.
                    output.fd.sync()
                }
            }
            // Builds lowercase hex, compared as is with the row's sha256, so a hash given in
            // uppercase never matches.
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            if (total != size || actual != hash) throw IOException("Medienprüfung fehlgeschlagen")
            if (!temporary.renameTo(destination)) throw IOException("Datei konnte nicht gespeichert werden")
        } finally {
            connection.disconnect()
            partial?.delete()
        }
    }

    /**
     * Fixed-length streaming sends the exact UTF-8 byte count; the whole reply is read as text and
     * must parse as a JSON object, else JSONException.
     */
    private fun request(path: String, token: String? = null, body: JSONObject? = null): JSONObject {
        val connection = connect(path, token)
        try {
            if (body != null) {
                val bytes = body.toString().toByteArray(Charsets.UTF_8)
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { it.write(bytes) }
            }
            connection.requireSuccess()
            return connection.inputStream.bufferedReader(Charsets.UTF_8).use { JSONObject(it.readText()) }
        } finally {
            connection.disconnect()
        }
    }

    private fun connect(path: String, token: String?) =
        (URL("https://backend.example/api/v1/device/$path").openConnection() as HttpURLConnection).apply {
            connectTimeout = 4_000
            readTimeout = 8_000
            // Redirects are not followed, so a 3xx reply fails requireSuccess.
            instanceFollowRedirects = false
            setRequestProperty("Accept", "*/*")
            setRequestProperty("User-Agent", "PRISM-Android/$version")
            if (token != null) setRequestProperty("Authorization", "Device $token")
        }

    /**
     * Only 200 counts as success; e.g. 201 or 204 also throws.
     */
    private fun HttpURLConnection.requireSuccess() {
        if (responseCode != 200) throw PrismHttpError(responseCode)
    }
}
