/*
 * Runs the TV app's self-update flow inside one AlertDialog. show() queries the update service on
 * the worker executor and, on the UI thread, offers a newer release. install() checks the install
 * permission, registers the result receiver and starts downloadAndInstall() on the worker. That
 * streams the APK into a PackageInstaller session, verifies size and SHA-256, and commits. The
 * installer's status broadcast reaches the receiver, which ends the flow through finish(), while
 * the installing, dialog and receiverRegistered fields carry state between these steps.
 */
package com.lorrira.prism.prototypeviewer

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executor

import org.json.JSONObject

/**
 * Checks for, verifies and installs updates of the TV application.
 */
internal class TvAppUpdate(
    private val activity: Activity,
    private val worker: Executor,
) {
    /**
     * The same action string is used by the receiver's filter and by the callback Intent built in
     * downloadAndInstall, so the install result is routed back to this instance.
     */
    private val action = "${activity.packageName}.UPDATE_RESULT"
    /**
     * Passed as the broadcast permission at registration, so only senders holding it reach the
     * receiver.
     */
    private val callbackPermission = "${activity.packageName}.UPDATE_CALLBACK"
    private var dialog: AlertDialog? = null
    /**
     * True from the start of a download until finish(); it blocks a second install and makes
     * show() return the existing dialog.
     */
    private var installing = false
    private var receiverRegistered = false
    /**
     * Maps the PackageInstaller status to a dialog message; any status not matched here, including
     * a missing extra that defaults to STATUS_FAILURE, ends with the generic failure text.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, result: Intent) {
            when (result.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                PackageInstaller.STATUS_SUCCESS -> finish("Das Update wurde installiert.")
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    val confirmation = if (Build.VERSION.SDK_INT >= 33) {
                        result.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        result.getParcelableExtra(Intent.EXTRA_INTENT)
                    }
                    // opened is false both when the intent extra is missing and when startActivity
                    // throws, and either case ends the flow through finish().
                    val opened = confirmation?.let { runCatching { activity.startActivity(it) }.isSuccess } == true
                    if (opened) dialog?.setMessage("Bestätige die Installation im Android-Dialog.")
                    else finish("Die Installationsbestätigung konnte nicht geöffnet werden.")
                }
                PackageInstaller.STATUS_FAILURE_ABORTED -> finish("Die Installation wurde abgebrochen.")
                else -> finish("Android konnte das Update nicht installieren.")
            }
        }
    }
    fun show(token: String?): AlertDialog {
        // While an install runs, the dialog already in the field is returned, so finish() and the
        // receiver go on updating the dialog that shows progress.
        if (installing && dialog != null) return dialog!!
        val prompt = AlertDialog.Builder(activity)
            .setTitle("App-Update")
            .setMessage("Suche nach einer neuen Version …")
            .setNegativeButton("Schließen", null)
            .setPositiveButton("Installieren", null)
            .show()
        dialog = prompt
        val install = prompt.getButton(AlertDialog.BUTTON_POSITIVE)
        install.visibility = View.GONE
        // Without a token no request is made and the install button stays hidden.
        if (token.isNullOrBlank()) {
            prompt.setMessage("Kopple diesen Fernseher mit PRISM, um Updates abzurufen.")
            return prompt
        }
        worker.execute {
            val newest = runCatching { newestVersion(token) }
            activity.runOnUiThread {
                // The result is dropped if the dialog was closed or the activity destroyed while
                // the check ran.
                if (!prompt.isShowing || activity.isDestroyed) return@runOnUiThread
                // Any exception from newestVersion, whether network, HTTP status, JSON or a failed
                // require, lands here.
                newest.onFailure { prompt.setMessage("Die Updateprüfung ist gerade fehlgeschlagen.") }
                newest.onSuccess { release ->
                    if (release == null) {
                        prompt.setMessage("PRISM ${BuildConfig.VERSION_NAME} ist aktuell.")
                    } else {
                        prompt.setMessage("PRISM ${release.name} ist verfügbar.")
                        install.visibility = View.VISIBLE
                        // The listener is set on the button itself rather than through the
                        // builder, so a tap starts install() without the dialog dismissing itself.
                        install.setOnClickListener { install(prompt, release, token) }
                    }
                }
            }
        }
        return prompt
    }

    private fun install(prompt: AlertDialog, release: Release, token: String?) {
        if (installing) return
        // Without install permission the user is sent to the settings screen and nothing is
        // downloaded; the button stays visible, so a second tap retries once permission is
        // granted.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            prompt.setMessage("Erlaube Android die Installation aus PRISM. Wähle anschließend erneut „Installieren“.")
            val permission = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.fromParts("package", activity.packageName, null),
            )
            if (runCatching { activity.startActivity(permission) }.isFailure) {
                prompt.setMessage("Aktiviere in den Android-Einstellungen die Installation aus dieser Quelle für PRISM.")
            }
            return
        }
        // The receiver is registered at most once per instance until close() unregisters it and
        // clears the flag.
        if (!receiverRegistered) {
            registerResultReceiver()
            receiverRegistered = true
        }
        installing = true
        // Cancel, close and install are locked so the dialog cannot be dismissed or a second
        // install started mid-download.
        prompt.setCancelable(false)
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = false
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
        prompt.setMessage("Update wird heruntergeladen …")
        worker.execute {
            val result = runCatching { downloadAndInstall(release, token) }
            // Only failures are handled here; on success the outcome arrives later as the
            // installer's broadcast.
            if (result.isFailure) activity.runOnUiThread {
                finish("Das Update konnte nicht geladen oder geprüft werden.")
            }
        }
    }

    private fun registerResultReceiver() {
        val filter = IntentFilter(action)
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(
                receiver,
                filter,
                callbackPermission,
                null,
                Context.RECEIVER_NOT_EXPORTED,
            )
        } else {
            activity.registerReceiver(receiver, filter, callbackPermission, null)
        }
    }

    private fun downloadAndInstall(release: Release, token: String?) {
        val installer = activity.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(activity.packageName)
            setSize(release.bytes)
            if (Build.VERSION.SDK_INT >= 31) {
                // On API 31 and newer the session asks for user confirmation, which arrives
                // through the receiver's pending-user-action branch.
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
            }
        }
        val session = installer.createSession(params)
        try {
            // Any exception inside this block abandons the session in the catch below and is then
            // rethrown to install().
            installer.openSession(session).use { write ->
                val request = connect("${release.code}/apk/", token)
                try {
                    val digest = MessageDigest.getInstance("SHA-256")
                    var received = 0L
                    var reported = 0
                    request.inputStream.use { source ->
                        write.openWrite("base.apk", 0L, release.bytes).use { sink ->
                            val buffer = ByteArray(65_536)
                            while (true) {
                                val count = source.read(buffer)
                                if (count < 0) break
                                received += count
                                // Reading past the advertised size aborts at once instead of
                                // writing more than the length given to openWrite.
                                if (received > release.bytes) throw IOException("Update is larger than advertised")
                                digest.update(buffer, 0, count)
                                sink.write(buffer, 0, count)
                                // Example: with 1_000_000 bytes and 250_000 received, percentage
                                // is 25; since 25 >= 0 + 10, it is reported and the next update
                                // waits for 35 or more. Because reads come in 64 KiB chunks, some
                                // steps can be skipped.
                                val percentage = ((received * 100) / release.bytes).toInt()
                                if (percentage >= reported + 10) {
                                    reported = percentage
                                    activity.runOnUiThread { dialog?.setMessage("Update wird heruntergeladen · $percentage %") }
                                }
                            }
                            write.fsync(sink)
                        }
                    }
                    // Each digest byte becomes two lowercase hex digits, giving 64 characters in
                    // the same form newestVersion requires for sha256.
                    val actual = digest.digest().joinToString("") { "%02x".format(it) }
                    // A truncated download fails here too, since received must equal the
                    // advertised size exactly.
                    if (received != release.bytes || actual != release.sha256) throw IOException("Update verification failed")
                } finally {
                    request.disconnect()
                }
                // The session ID serves as the request code, keying the PendingIntent to this
                // session, and the Intent is limited to this package.
                val callback = PendingIntent.getBroadcast(
                    activity,
                    session,
                    Intent(action).setPackage(activity.packageName),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                )
                // Committing hands the written APK to the installer; the result is delivered later
                // as a broadcast with this instance's action.
                write.commit(callback.intentSender)
            }
        } catch (e: Exception) {
            // A failure while abandoning is swallowed so the original exception is the one
            // rethrown.
            runCatching { installer.abandonSession(session) }
            throw e
        }
    }

    /**
     * Resets installing and re-enables closing; the install button is hidden, so the same release
     * cannot be retried from this dialog.
     */
    private fun finish(message: String) {
        installing = false
        dialog?.apply {
            setMessage(message)
            setCancelable(true)
            getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = true
            getButton(AlertDialog.BUTTON_POSITIVE).visibility = View.GONE
            getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus()
        }
    }

    /**
     * Unregisters only when registered and clears the flag, so a later install() registers again.
     */
    fun close() {
        if (receiverRegistered) activity.unregisterReceiver(receiver)
        receiverRegistered = false
    }

    private fun newestVersion(token: String?): Release? {
        val request = connect("latest/", token)
        val response = try {
            val raw = request.inputStream.bufferedReader().use { reader ->
                // Metadata must be non-empty and fit into 2048 characters.
                val buffer = CharArray(2_048)
                var total = 0
                // Reads until the buffer is full or the stream ends, since one read may return
                // fewer characters than asked.
                while (total < buffer.size) {
                    val count = reader.read(buffer, total, buffer.size - total)
                    if (count < 0) break
                    total += count
                }
                // The extra read() probes past a full buffer: a 2049-character body fills all 2048
                // slots, the probe returns the last character, and the body is rejected.
                if (total == 0 || reader.read() != -1) throw IOException("Invalid update metadata")
                String(buffer, 0, total)
            }
            JSONObject(raw)
        } finally {
            request.disconnect()
        }
        // A missing or non-integer versionCode throws JSONException, which show() reports as a
        // failed check.
        val code = response.getInt("versionCode")
        // Version codes up to this build's own mean no update, and the other fields are not read.
        if (code <= BuildConfig.VERSION_CODE) return null
        val name = response.getString("versionName")
        val bytes = response.getLong("sizeBytes")
        val sha256 = response.getString("sha256")
        // Example: "1.4.12" passes, while "1.4" or "v1.4.12" throw IllegalArgumentException.
        require(name.matches(Regex("[0-9]+\\.[0-9]+\\.[0-9]+")))
        require(bytes in 1..100_000_000)
        require(sha256.matches(Regex("[a-f0-9]{64}")))
        return Release(code, name, bytes, sha256)
    }

    /**
     * Reading responseCode sends the request; any status other than 200, including redirects that
     * are not followed, disconnects and throws. On success the caller owns the connection and must
     * disconnect it.
     */
    private fun connect(path: String, token: String?): HttpURLConnection {
        val url = URL("https://service.example/api/v1/device/tv-updates/$path")
        return (url.openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = false
            connectTimeout = 5_000
            readTimeout = 20_000
            useCaches = false
            setRequestProperty("Authorization", "Device $token")
            try {
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw IOException("Update HTTP $responseCode")
                }
            } catch (e: Exception) {
                disconnect()
                throw e
            }
        }
    }

    private data class Release(
        val code: Int,
        val name: String,
        val bytes: Long,
        val sha256: String,
    )
}
