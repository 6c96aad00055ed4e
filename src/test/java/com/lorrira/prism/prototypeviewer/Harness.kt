/*
 * Base class for the Robolectric tests, which pair a device against PrismBackend, launch
 * MainActivity and drive the main looper until a condition holds. A test usually calls device()
 * first so credentials are stored, then launch(), then page() to open the message channel. It then
 * reads results back through messages(), received() and the store. The backend comes from
 * PrismBackend.shared(), so after each test close() tears down the launched activity and puts the
 * backend's content back from the JSON file.
 */
package com.lorrira.prism.prototypeviewer

import android.app.Activity
import android.app.AlertDialog
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebMessage
import android.webkit.WebResourceRequest
import android.widget.TextView
import com.lorrira.prism.stubs.PrismBackend
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboWebMessagePort
import org.robolectric.shadows.ShadowAlertDialog

/** Runs the app against the backend stand-in in this JVM, as the launcher and the WebView would. */
@RunWith(RobolectricTestRunner::class)
abstract class Harness {
    val backend: PrismBackend = PrismBackend.shared()
    /**
     * Built on first use inside a test from the Robolectric application; api below wraps this same
     * store with the build's version name.
     */
    val store by lazy { TabletStore(RuntimeEnvironment.getApplication()) }
    val api by lazy { PrismTabletApi(store, BuildConfig.VERSION_NAME) }
    /**
     * Set by launch() so close() can tear the activity down; stays null when a test never
     * launches.
     */
    private var controller: ActivityController<MainActivity>? = null

    @After
    fun close() {
        // Runs the teardown lifecycle in order; the ?. chain skips it when no activity was
        // launched.
        controller?.pause()?.stop()?.destroy()
        backend.content.clear()
        // Content merged by device(content = ...) would otherwise carry into the next test, so the
        // file's JSON is put back after the clear.
        backend.content.putAll(map(File("stubs/content/content.json").readText()))
    }

    /** Pairs a device through the portal and stores its credentials, as the pairing screen would. */
    fun device(paid: Boolean = false, content: String? = null): JSONObject {
        // The order is: the app side starts a pairing, the backend claims its code under the name
        // Foyer, and only then does polling return the name and token. Paid and content are set
        // before the poll, so the first manifest the app fetches already reflects them.
        val pairing = api.startTvPairing()
        val id = backend.claim(pairing.getString("code"), "Foyer")
        if (paid) backend.paid.add(id)
        content?.let { backend.content.putAll(map(it)) }
        val answer = api.pollTvPairing(pairing)
        return JSONObject().put("id", id).put("name", answer.getString("device_name"))
            .put("token", answer.getString("device_token")).also(store::saveCredentials)
    }

    /**
     * setup() takes the activity through create, start and resume; the controller is kept for
     * close().
     */
    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).also { controller = it }.setup().get()

    /** Lets the main looper and its clock run, `step` ms at a time, until [done] holds. */
    fun until(step: Long = 200, seconds: Int = 30, done: () -> Boolean) {
        // The deadline is wall-clock time, while idleFor advances the main looper's clock by step.
        // With the defaults each pass moves it 200 ms, so a 1 s timer fires on the fifth pass. The
        // 10 ms sleep gives background threads real time, and check throws IllegalStateException
        // once the limit passes.
        val end = System.nanoTime() + seconds * 1_000_000_000L
        while (!done()) {
            check(System.nanoTime() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            Thread.sleep(10)
        }
    }

    /** Finishes the page load and answers `ready` from the page; returns the page's end of the channel. */
    fun page(activity: MainActivity): RoboWebMessagePort {
        val web = shadowOf(activity.player)
        web.webViewClient.onPageFinished(activity.player, MainActivity.ORIGIN + "index.html")
        // The last created port pair is the one opened at onPageFinished, and index 1 is the
        // page's end. Messages posted to it reach the app, and what the app sends lands in its
        // receivedMessages.
        return web.createdPorts.last()[1].also { it.postMessage(WebMessage("""{"type":"ready"}""")) }
    }

    fun texts(activity: Activity): List<String> {
        // Views that are not shown are skipped with their whole subtree; groups are matched before
        // TextView, and buttons count as TextView.
        fun walk(view: View): List<String> = when {
            !view.isShown -> emptyList()
            view is ViewGroup -> (0 until view.childCount).flatMap { walk(view.getChildAt(it)) }
            view is TextView -> listOf(view.text.toString())
            else -> emptyList()
        }
        return walk(activity.window.decorView)
    }

    fun menu(activity: MainActivity): AlertDialog? {
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        // Null when no dialog is showing after the key press, so an older dialog that was already
        // closed does not count.
        return ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
    }

    /**
     * Every received message must be JSON with a type field, else getString throws.
     */
    fun messages(page: RoboWebMessagePort, type: String) =
        page.receivedMessages.map(::JSONObject).filter { it.getString("type") == type }

    /**
     * Reports are keyed by device id and kind, as in id/heartbeat; nothing received yet gives an
     * empty list.
     */
    fun received(device: JSONObject, kind: String): List<Map<String, Any?>> =
        backend.received["${device.getString("id")}/$kind"].orEmpty()

    /**
     * Returns the queued command's id, which tests match against ack reports.
     */
    fun command(device: JSONObject, json: String): String = backend.queue(device.getString("id"), map(json))

    /**
     * The top level must be a JSON object; the cast fails on an array.
     */
    @Suppress("UNCHECKED_CAST")
    fun map(json: String) = PrismBackend.parse(json) as MutableMap<String, Any?>

    /**
     * Builds a bare GET for a subresource with the given headers and passes it straight to the
     * app's interceptor; the result is the response it builds, or null if it declines.
     */
    fun request(activity: MainActivity, url: String, headers: Map<String, String> = emptyMap()) =
        shadowOf(activity.player).webViewClient.shouldInterceptRequest(activity.player!!, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = headers
        })
}
