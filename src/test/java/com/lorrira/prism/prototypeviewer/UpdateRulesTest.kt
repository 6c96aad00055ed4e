package com.lorrira.prism.prototypeviewer

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import java.nio.file.Files
import java.util.concurrent.Executor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** TvAppUpdate's check, the download's verification and the installer's results, against the stand-in's update service. */
class UpdateRulesTest : Harness() {
    private val folder = backend.updates
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }
    /**
     * Executor(Runnable::run) runs every submitted task directly on the thread that submits it.
     */
    private val update by lazy { TvAppUpdate(activity, Executor(Runnable::run)) }

    @After
    fun reset() {
        backend.updates = folder
        // install grants this permission, so it is withdrawn here and the next test starts without
        // it.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
    }

    /**
     * Reads the dialog's message through its Robolectric shadow.
     */
    private fun AlertDialog.text() = shadowOf(this).message.toString()

    /**
     * Returns the dialog it was given, so the caller can read the message shown after the click.
     */
    private fun install(dialog: AlertDialog) = dialog.also {
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        it.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun `no token asks to pair, 43 is current and a wrong hash is refused`() {
        // Without a token, the dialog asks to pair the TV.
        assertEquals("Kopple diesen Fernseher mit PRISM, um Updates abzurufen.", update.show(null).text())
        val token = device().getString("token")
        val dir = Files.createTempDirectory("updates")
        val apk = Files.copy(folder.resolve("prism-tv-44-0.4.25.apk"), dir.resolve("prism-tv-43-0.4.24.apk"))
        backend.updates = dir
        assertEquals("PRISM 0.4.24 ist aktuell.", update.show(token).text())
        // Renaming the same file makes latest report version code 44 and version name 0.4.25.
        val newer = Files.move(apk, dir.resolve("prism-tv-44-0.4.25.apk"))
        val dialog = update.show(token)
        assertEquals("PRISM 0.4.25 ist verfügbar.", dialog.text())
        // The announced sha256 was taken before this write. Reversing the bytes keeps the size but
        // changes the content the APK route serves, so the hash check has to fail.
        Files.write(newer, Files.readAllBytes(newer).reversedArray())
        assertEquals("Das Update konnte nicht geladen oder geprüft werden.", install(dialog).text())
        // Only the temporary directory is removed here; reset restores backend.updates.
        dir.toFile().deleteRecursively()
    }

    @Test
    fun `the installer's status decides the dialog's message`() {
        shadowOf(activity.application).grantPermissions(activity.packageName + ".UPDATE_CALLBACK")
        val dialog = install(update.show(device().getString("token")))
        // After the install button is pressed, the negative button stays disabled while the
        // results below arrive.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled)
        // Builds a result broadcast: the package's UPDATE_RESULT action carrying
        // PackageInstaller.EXTRA_STATUS.
        fun result(status: Int) = Intent(activity.packageName + ".UPDATE_RESULT").putExtra(PackageInstaller.EXTRA_STATUS, status)
        // The same dialog receives each result in this order. Pending user action with
        // EXTRA_INTENT asks for confirmation. The same status without it reports that the
        // confirmation could not be opened. Aborted and conflict give their own messages.
        listOf(result(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, Intent("confirm"))
            to "Bestätige die Installation im Android-Dialog.",
            result(PackageInstaller.STATUS_SUCCESS) to "Das Update wurde installiert.",
            result(PackageInstaller.STATUS_FAILURE_ABORTED) to "Die Installation wurde abgebrochen.",
            result(PackageInstaller.STATUS_PENDING_USER_ACTION) to "Die Installationsbestätigung konnte nicht geöffnet werden.",
            result(PackageInstaller.STATUS_FAILURE_CONFLICT) to "Android konnte das Update nicht installieren.").forEach { (intent, message) ->
            activity.sendBroadcast(intent)
            // With a paused main looper, the broadcast is delivered only when idle runs it, so the
            // message is checked after delivery.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(message, dialog.text())
        }
    }
}
