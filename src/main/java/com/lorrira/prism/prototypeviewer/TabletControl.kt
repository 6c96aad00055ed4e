/*
 * Runs the player's remote-control loop: every 2.5 s it asks the tablet API for one command,
 * carries out regie live sessions (start, extend, stop, audio) and screenshot requests, and queues
 * status reports back to the server. Polling and all API work run on the single `actions` thread,
 * so fields such as `reports`, `restored`, `preparation` and the capture markers are only changed
 * there. Media for transitions and live layouts downloads on the separate `transitions` thread,
 * and results return through `enqueue`. UI callbacks always go through `main`. `resume` starts the
 * loop, `pause` stops rescheduling, and `close` shuts both executors down. `copyPlayerWindow`
 * turns a view region into a JPEG screenshot payload.
 */
package com.lorrira.prism.prototypeviewer

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import android.view.PixelCopy
import android.view.View
import android.view.Window
import java.io.ByteArrayOutputStream
import java.net.URI
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.collections.ArrayDeque
import kotlin.math.min
import org.json.JSONObject

/**
 * `live`, `audio` and `capture` are only invoked inside `main.post` blocks, and every result they
 * report is handed back to the `actions` thread through `enqueue`.
 */
internal class TabletControl(
    private val api: PrismTabletApi,
    private val store: TabletStore,
    private val main: Handler,
    private val token: () -> String?,
    private val live: (JSONObject) -> Unit,
    private val audio: (String, Boolean, (Boolean, String) -> Unit) -> Unit,
    private val orientation: () -> String,
    private val capture: ((JSONObject?, String) -> Unit) -> Unit,
    private val screenshotInterval: () -> Int
) {
    /**
     * A single thread serializes every API call and every change to the session and capture state,
     * so those fields need no locking.
     */
    private val actions = Executors.newSingleThreadExecutor()
    /**
     * Downloads run here so that a 45 s layout download cannot stall polling; `close` interrupts
     * this thread with `shutdownNow`.
     */
    private val transitions = Executors.newSingleThreadExecutor()
    private val reports = ArrayDeque<JSONObject>()
    private val pollTask = Runnable { poll() }
    /**
     * Touched only on the caller's thread and in `main.post`, this flag keeps a second poll from
     * starting before the first one's `finally` clears it.
     */
    private var busy = false
    /**
     * Makes the first poll with a token re-run `prepareStart` for a persisted session, once per
     * instance.
     */
    private var restored = false
    @Volatile
    private var running = false
    /**
     * Holds the running download job for the current start; it is cancelled with interrupt when a
     * new start or a matching stop arrives.
     */
    private var preparation: Future<*>? = null
    /**
     * Keeps the command id whose screenshot upload succeeded while its acknowledge is pending. If
     * the acknowledge throws, the value stays set, and a re-delivered command is then only
     * acknowledged, not captured again.
     */
    private var uploadedCapture: String? = null
    /**
     * Stops a command that is polled again while its capture is still pending from starting a
     * second capture.
     */
    private var captureInFlight: String? = null
    /**
     * Holds the `elapsedRealtime` time in ms before which no scheduled capture starts.
     */
    private var nextScheduledCapture = 0L

    fun resume() {
        running = true
        poll()
    }

    fun pause() {
        running = false
        main.removeCallbacks(pollTask)
    }

    /**
     * `shutdown` lets tasks already queued on `actions` finish, but afterwards `enqueue` and
     * `poll` refuse new work.
     */
    fun close() {
        pause()
        transitions.shutdownNow()
        actions.shutdown()
    }

    /**
     * Runs on the `actions` thread. A terminal state for the stored session clears the persisted
     * regie, so a restart does not restore it. The message is cut to 240 characters and sent at
     * once if a token exists.
     */
    fun report(id: String, state: String, message: String = "") = enqueue {
        if (state in setOf("returned", "failed") && store.readRegie().optString("session_id") == id) {
            store.saveRegie(JSONObject())
        }
        reports.addLast(
            JSONObject()
                .put("session_id", id)
                .put("state", state)
                .put("message", message.take(240))
        )
        // Keeps at most 30 reports; adding the 31st drops the oldest one.
        if (reports.size > 30) reports.removeFirst()
        token()?.let(::sendReports)
    }

    /**
     * Orientation is read on the caller's thread before work moves to `actions`.
     */
    private fun poll() {
        if (!running || busy || actions.isShutdown) return
        // Removes any pending delayed poll, so a `resume` during the wait does not leave two poll
        // timers running.
        main.removeCallbacks(pollTask)
        busy = true
        val screenOrientation = orientation()
        actions.execute {
            try {
                // Without a token the cycle is skipped, but `finally` still schedules the next
                // try.
                val accessToken = token() ?: return@execute
                if (!restored) {
                    val regie = store.readRegie()
                    if (regie.has("session_id")) prepareStart(accessToken, regie)
                    restored = true
                }
                val command = api.command(accessToken, screenOrientation)
                // Scheduled screenshots are only considered in cycles that returned no command.
                if (command != null) handle(accessToken, command) else scheduleCapture(accessToken)
                sendReports(accessToken)
            } catch (_: Exception) {
                // Netzausfall oder API-Fehler werden in der nächsten Abfrage erneut versucht.
            } finally {
                // Re-arms the 2,500 ms timer only while running; a `pause` that came in meanwhile
                // makes this a no-op.
                main.post {
                    busy = false
                    if (running) main.postDelayed(pollTask, 2_500)
                }
            }
        }
    }

    /**
     * Sends the oldest report first and removes it only after success. A 404 drops that report and
     * moves on; any other HTTP status or error ends the flush and leaves the rest for the next
     * poll.
     */
    private fun sendReports(accessToken: String) {
        while (reports.isNotEmpty()) {
            try {
                api.regie(accessToken, reports.first())
                reports.removeFirst()
            } catch (e: PrismHttpError) {
                if (e.status != 404) return
                reports.removeFirst()
            } catch (_: Exception) {
                return
            }
        }
    }

    /**
     * Accepts a candidate only when its hash matches `TabletManifest.hashPattern` and its size is
     * between 1 byte and 12 MiB (12,582,912). A missing `bytes` reads as 0 and is rejected.
     */
    private fun transition(candidate: JSONObject?): JSONObject? {
        if (candidate == null || !TabletManifest.hashPattern.matches(candidate.optString("sha256"))) return null
        val bytes = candidate.optLong("bytes")
        return candidate.takeIf { bytes in 1..12L * 1024 * 1024 }
    }

    private fun prepareStart(accessToken: String, payload: JSONObject) {
        val sessionId = payload.getString("session_id")
        val intro = transition(payload.optJSONObject("intro_candidate"))
        val outro = transition(payload.optJSONObject("outro_candidate"))
        // Interrupts an earlier preparation so two sessions never download at the same time.
        preparation?.cancel(true)
        preparation = transitions.submit {
            // Deletes stored transitions except this session's intro and outro hashes.
            store.pruneTransitions(listOfNotNull(intro, outro).map { it.getString("sha256") }.toSet())
            val liveLayout = payload.optJSONObject("layout_switch")
            val switch = try {
                liveLayout?.let {
                    val prepared = TabletManifest.prepareRegieLayout(it)
                    // One 45-second deadline covers all layout media together, not each file.
                    val deadline = SystemClock.elapsedRealtime() + 45_000
                    prepared.media.values.forEach { item ->
                        api.download(accessToken, item, deadline = deadline)
                    }
                    prepared
                }
            } catch (e: Exception) {
                // A failure after interrupt means the job was cancelled, so nothing is reported.
                if (!Thread.currentThread().isInterrupted) {
                    Log.w("PRISM-Regie", "Live-Layout konnte nicht vorbereitet werden: ${e.javaClass.simpleName}")
                    report(sessionId, "failed", "Die Medien für das Live-Layout konnten nicht geladen werden.")
                }
                return@submit
            }
            // The intro is fetched before the session is marked ready, so the start can carry
            // `intro_hash`. The outro follows afterwards.
            val introHash = fetchTransition(accessToken, sessionId, "intro", intro)
            enqueue {
                val current = store.readRegie()
                // Checks the session again on `actions`, because a stop or a new start may have
                // replaced the stored regie during the download.
                if (current.optString("session_id") != sessionId) return@enqueue
                current.put("media_ready", true)
                // The layout gets the `session_id` so its receiver can tell which session it
                // belongs to.
                switch?.let { current.put("layout_switch", it.data.put("session_id", sessionId)) }
                if (introHash != null) current.put("intro_hash", introHash)
                store.saveRegie(current)
                main.post { if (!actions.isShutdown) live(current) }
            }
            if (!Thread.currentThread().isInterrupted) {
                fetchTransition(accessToken, sessionId, "outro", outro)
            }
        }
    }

    /**
     * Makes up to two tries inside 20 s. It returns the hash on success, and null when there is no
     * candidate, after an interrupt, past the deadline or on a 4xx status. Other errors get a
     * second try.
     */
    private fun fetchTransition(
        accessToken: String,
        sessionId: String,
        name: String,
        candidate: JSONObject?
    ): String? {
        val hash = candidate?.getString("sha256") ?: return null
        val deadline = SystemClock.elapsedRealtime() + 20_000
        repeat(2) {
            if (Thread.currentThread().isInterrupted || SystemClock.elapsedRealtime() >= deadline) return null
            try {
                api.download(accessToken, candidate, "regie-$name/$sessionId/", deadline = deadline)
                Log.i("PRISM-Regie", "$name geprüft und bereit: $sessionId")
                return hash
            } catch (e: Exception) {
                Log.w("PRISM-Regie", "$name konnte nicht geladen werden: ${e.javaClass.simpleName}")
                if (e is PrismHttpError && e.status in 400..<500) return null
            }
        }
        return null
    }

    private fun handle(accessToken: String, command: JSONObject) {
        // Parsing as UUID throws on a bad id. `poll` catches that, so such a command is never
        // acknowledged.
        val commandId = UUID.fromString(command.getString("id")).toString()
        // Screenshot commands are acknowledged later, in `capture`.
        if (command.getString("kind") == "capture_screenshot") {
            capture(accessToken, commandId)
            return
        }
        if (command.getString("kind") == "regie_live_stop") {
            val sessionId = command.getJSONObject("payload").getString("session_id")
            val current = store.readRegie()
            // Only a stop for the stored session cancels preparation and clears the persisted
            // state.
            val stop = if (current.optString("session_id") == sessionId) {
                preparation?.cancel(true)
                store.saveRegie(JSONObject())
                val requestedHash = command.optString("outro_sha256")
                val active = transition(current.optJSONObject("outro_candidate"))
                JSONObject().put("stop", true).put("session_id", sessionId).also { payload ->
                    if (active != null && requestedHash == active.getString("sha256") &&
                        store.transitionMedia(requestedHash).length() == active.getLong("bytes")
                    ) payload.put("outro_hash", requestedHash)
                }
            } else {
                // A stop for an unknown session only queues a "returned" report, which `poll`
                // flushes right after `handle`.
                reports.addLast(
                    JSONObject()
                        .put("session_id", sessionId)
                        .put("state", "returned")
                        .put("message", "Zur regulären Ausspielung zurückgekehrt.")
                )
                null
            }
            if (stop != null) main.post { if (!actions.isShutdown) live(stop) }
            api.acknowledge(accessToken, commandId, "acknowledged")
            return
        }
        if (command.getString("kind") == "regie_audio") {
            val payload = command.getJSONObject("payload")
            val sessionId = payload.getString("session_id")
            val muted = payload.getBoolean("muted")
            val current = store.readRegie()
            // An audio change for a session that is no longer stored is acknowledged as failed.
            if (current.optString("session_id") != sessionId) {
                api.acknowledge(accessToken, commandId, "failed", "Regiesitzung ist am Player nicht mehr aktiv.")
                return
            }
            // The mute state is persisted, so a restored session keeps it. The acknowledge waits
            // for the audio callback's result.
            current.getJSONObject("source").put("muted", muted)
            store.saveRegie(current)
            main.post {
                audio(sessionId, muted) { success, message ->
                    enqueue {
                        api.acknowledge(accessToken, commandId, if (success) "acknowledged" else "failed", message)
                    }
                }
            }
            return
        }
        if (command.getString("kind") !in setOf("regie_live_start", "regie_live_extend")) {
            api.acknowledge(
                accessToken,
                commandId,
                "failed",
                "Dieser Befehl wird vom Android-Player nicht unterstützt."
            )
            return
        }
        val payload = command.getJSONObject("payload")
        // Top-level `layout_switch` and `portrait_background` are folded into the payload that
        // gets persisted.
        command.optJSONObject("layout_switch")?.let { payload.put("layout_switch", it) }
        command.optJSONObject("portrait_background")?.let {
            payload.getJSONObject("source").put("portrait_background", it)
        }
        // Offset is server time minus local time. For example, server 10:00:05 against local
        // 10:00:00 gives 5000 ms; an unreadable `server_time` gives 0.
        val offset = runCatching {
            Instant.parse(command.getString("server_time")).toEpochMilli() - System.currentTimeMillis()
        }.getOrDefault(0L)
        payload.put("server_clock_offset_ms", offset)
        val valid = runCatching {
            UUID.fromString(payload.getString("session_id"))
            // Expiry is checked against the estimated server time, that is, the local time shifted
            // by the offset.
            require(Instant.parse(payload.getString("expires_at")).isAfter(Instant.now().plusMillis(offset)))
            val source = payload.getJSONObject("source")
            val uri = URI(source.getString("url"))
            // Only https URLs with a host and no user info pass.
            require(uri.scheme.equals("https", ignoreCase = true) && uri.host != null && uri.userInfo == null)
            require(source.getString("type") in setOf("hls", "video", "embed"))
        }.isSuccess
        if (!valid) {
            api.acknowledge(accessToken, commandId, "failed", "Ungültige oder abgelaufene Regiequelle.")
            return
        }
        val sessionId = payload.getString("session_id")
        if (command.getString("kind") == "regie_live_start") {
            transition(command.optJSONObject("intro"))?.let { payload.put("intro_candidate", it) }
            transition(command.optJSONObject("outro"))?.let { payload.put("outro_candidate", it) }
            store.saveRegie(payload)
            prepareStart(accessToken, payload)
        } else {
            // An extend for the stored session carries over its prepared state. An extend for any
            // other session is treated as ready at once, with no transitions.
            val current = store.readRegie()
            if (current.optString("session_id") == sessionId) {
                listOf("intro_hash", "intro_candidate", "outro_candidate", "media_ready", "layout_switch")
                    .forEach { if (current.has(it)) payload.put(it, current.get(it)) }
            } else {
                payload.put("media_ready", true)
            }
            store.saveRegie(payload)
            // During preparation an extend posts nothing. The later ready step in `prepareStart`
            // then reads this newly saved payload.
            if (payload.optBoolean("media_ready")) main.post { if (!actions.isShutdown) live(payload) }
        }
        // A start is acknowledged once its downloads are submitted, not when they finish.
        api.acknowledge(accessToken, commandId, "acknowledged")
    }

    private fun capture(accessToken: String, commandId: String) {
        // Repeats only the acknowledge for a command whose image was already uploaded.
        if (uploadedCapture == commandId) {
            api.acknowledge(
                accessToken,
                commandId,
                "acknowledged",
                "Bildschirmaufnahme an Control übermittelt."
            )
            uploadedCapture = null
            return
        }
        if (captureInFlight == commandId) return
        captureInFlight = commandId
        main.post {
            capture { screenshot, failure ->
                enqueue {
                    try {
                        if (screenshot == null) {
                            api.acknowledge(accessToken, commandId, "failed", failure)
                            return@enqueue
                        }
                        // `uploadedCapture` is set between upload and acknowledge, so a failed
                        // acknowledge leaves it set for the next delivery.
                        api.screenshot(accessToken, screenshot)
                        uploadedCapture = commandId
                        api.acknowledge(
                            accessToken,
                            commandId,
                            "acknowledged",
                            "Bildschirmaufnahme an Control übermittelt."
                        )
                        uploadedCapture = null
                    } finally {
                        // Cleared even on failure, so a re-delivered command can capture again.
                        captureInFlight = null
                    }
                }
            }
        }
    }

    private fun scheduleCapture(accessToken: String) {
        // Interval is in minutes and clamped to 0..1440. For example, 15 sets the next capture to
        // now + 900,000 ms.
        val interval = screenshotInterval().coerceIn(0, 1_440)
        val now = SystemClock.elapsedRealtime()
        if (interval <= 0 || now < nextScheduledCapture) return
        // The next time is set before capturing, so a failed capture still waits a full interval.
        nextScheduledCapture = now + interval * 60_000L
        main.post {
            capture { screenshot, _ ->
                screenshot?.let {
                    enqueue {
                        api.screenshot(accessToken, it.put("reason", "scheduled"))
                    }
                }
            }
        }
    }

    /**
     * Drops work after shutdown. The outer `runCatching` absorbs a rejection when shutdown races
     * the check, and the inner one swallows the action's own exceptions.
     */
    private fun enqueue(action: () -> Unit) {
        if (actions.isShutdown) return
        runCatching {
            actions.execute { runCatching(action) }
        }
    }
}

/**
 * `deliver` is called on the caller's thread for early failures and on `handler`'s thread once the
 * pixel copy finishes.
 */
fun copyPlayerWindow(
    window: Window,
    area: View,
    handler: Handler,
    metadata: JSONObject,
    safe: () -> Boolean,
    deliver: (JSONObject?, String) -> Unit,
) {
    // Views smaller than 16 px on either side count as not visible.
    if (!safe() || area.width < 16 || area.height < 16) {
        deliver(null, "Die Playeransicht ist aktuell nicht sichtbar.")
        return
    }
    val position = IntArray(2)
    area.getLocationInWindow(position)
    // The copy region is the view's bounds in window coordinates.
    val source = Rect(position[0], position[1], position[0] + area.width, position[1] + area.height)
    // Downscale so the longer side is at most 1280 px
    val scale = min(1.0, 1280.0 / maxOf(area.width, area.height))
    // For example, a 1920×1080 view gets scale 0.667 and a 1280×720 bitmap; smaller views keep
    // their size, with at least 16 px per side.
    val output = Bitmap.createBitmap(
        (area.width * scale).toInt().coerceAtLeast(16),
        (area.height * scale).toInt().coerceAtLeast(16),
        Bitmap.Config.ARGB_8888,
    )
    try {
        PixelCopy.request(window, source, output, { result ->
            try {
                // `safe` is checked again because the view may be covered while the copy runs
                // asynchronously.
                if (result != PixelCopy.SUCCESS || !safe()) {
                    deliver(null, "Bildschirmaufnahme fehlgeschlagen oder Playeransicht verdeckt.")
                    return@request
                }
                val stream = ByteArrayOutputStream()
                // A false result from `compress` makes `check` throw, which ends in the JPEG
                // failure message.
                check(output.compress(Bitmap.CompressFormat.JPEG, 82, stream))
                deliver(
                    JSONObject()
                        .put("image_base64", Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP))
                        .put("reason", "requested")
                        .put("capture_method", "browser")
                        .put("captured_at", Instant.now().toString())
                        .apply {
                            // Only these two metadata keys are copied, and only when present.
                            listOf("manifest_revision", "media_asset_id").forEach { key ->
                                if (metadata.has(key)) put(key, metadata.get(key))
                            }
                        },
                    "",
                )
            } catch (e: Exception) {
                deliver(null, "Die Aufnahme konnte nicht als JPEG gespeichert werden.")
            } finally {
                // The bitmap is recycled whatever the outcome, after compression has used it.
                output.recycle()
            }
        }, handler)
    } catch (e: IllegalArgumentException) {
        // When `request` throws, the callback never runs, so the bitmap is recycled here instead.
        output.recycle()
        deliver(null, "Die Playeransicht ist noch nicht aufnahmebereit.")
    }
}
