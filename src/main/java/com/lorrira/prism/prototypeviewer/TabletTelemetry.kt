/*
 * Builds one JSON snapshot of the tablet's state from Android system services: storage, display,
 * network, build and memory, clock, battery and thermal status. Each section holds only what the
 * platform returns. A null service, a missing display or an older API level leaves keys out rather
 * than failing. The caller's rendered size is copied in as given. The configuration revision is
 * included only when it matches TabletManifest.hashPattern.
 */
package com.lorrira.prism.prototypeviewer

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.display.DisplayManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.os.StatFs
import android.os.SystemClock
import android.view.Display
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

fun tabletMetrics(context: Context, width: Int, height: Int, configurationRevision: String): JSONObject {
    // StatFs measures the filesystem that holds filesDir. availableBytes is the space this app may
    // use, which can be less than the raw free space.
    val fs = StatFs(context.filesDir.absolutePath)
    val displayManager = context.getSystemService(DisplayManager::class.java)
    // Both the display and its mode can be null. A missing display gives "connected" false, and
    // because org.json's put with a null value removes the key, "name" is then left out.
    val primaryDisplay = displayManager?.getDisplay(Display.DEFAULT_DISPLAY)
    val mode = primaryDisplay?.mode
    val display = JSONObject()
        .put("connector", "internal")
        .put("connected", primaryDisplay != null)
        .put("framebuffer", "$width,$height")
        .put("density_dpi", context.resources.displayMetrics.densityDpi)
        .put("manufacturer", Build.MANUFACTURER)
        .put("name", primaryDisplay?.name)
    // These are the panel's physical values, for example 2560x1600 at 60.0 Hz. They are separate
    // from the framebuffer size passed in.
    if (mode != null) {
        display
            .put("preferred_mode", "${mode.physicalWidth}x${mode.physicalHeight}")
            .put("physical_width", mode.physicalWidth)
            .put("physical_height", mode.physicalHeight)
            .put("refresh_rate_hz", mode.refreshRate)
    }
    val network = JSONObject()
    val connectivity = context.getSystemService(ConnectivityManager::class.java)
    if (connectivity != null) {
        val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
        if (capabilities != null) {
            // VPN is tested first because it normally runs over another transport, which would
            // otherwise be reported instead. With no active network, capabilities is null and
            // network stays an empty object.
            val type = when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                else -> "other"
            }
            network
                .put("primary_type", type)
                .put("validated", capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                .put("metered", connectivity.isActiveNetworkMetered)
                .put("link", JSONObject()
                    .put("downstream_kbps", capabilities.linkDownstreamBandwidthKbps)
                    .put("upstream_kbps", capabilities.linkUpstreamBandwidthKbps))
        }
    }
    // elapsedRealtime includes deep sleep, and integer division truncates, so 3,725,400 ms becomes
    // 3725 seconds.
    val metrics = JSONObject()
        .put("platform", "android")
        .put("event_program_display", true)
        .put("hardware_model", "${Build.MANUFACTURER} ${Build.MODEL}")
        .put("uptime_seconds", SystemClock.elapsedRealtime() / 1000)
        .put("disk_total_bytes", fs.totalBytes)
        .put("disk_free_bytes", fs.availableBytes)
        .put("system", JSONObject()
            .put("operating_system", "Android ${Build.VERSION.RELEASE}")
            .put("android_api", Build.VERSION.SDK_INT)
            .put("security_patch", Build.VERSION.SECURITY_PATCH)
            .put("kernel", System.getProperty("os.version"))
            .put("hardware", Build.HARDWARE)
            .put("board", Build.BOARD)
            .put("cpu_count", Runtime.getRuntime().availableProcessors())
            .put("abi", JSONArray(Build.SUPPORTED_ABIS.toList()))
            .put("storage", JSONObject().put("player_data_writable", context.filesDir.canWrite())))
    // The SoC fields exist only from API 31, so they are added to the finished system object
    // behind this check.
    if (Build.VERSION.SDK_INT >= 31) {
        metrics.getJSONObject("system")
            .put("soc_model", Build.SOC_MODEL).put("soc_manufacturer", Build.SOC_MANUFACTURER)
    }
    // getMemoryInfo fills the MemoryInfo passed to it, so also runs the fill before let reads the
    // fields.
    context.getSystemService(ActivityManager::class.java)?.let { activity ->
        ActivityManager.MemoryInfo().also(activity::getMemoryInfo).let { memory ->
            metrics.getJSONObject("system").put("memory", JSONObject()
                .put("total_bytes", memory.totalMem)
                .put("available_bytes", memory.availMem)
                .put("low_memory", memory.lowMemory))
        }
    }
    // The same display object is stored alone and as the only element of displays.
    metrics
        .put("display", display)
        .put("displays", JSONArray().put(display))
        .put("clock", JSONObject().put("wall_clock_utc", Instant.now().toString()))
        .put("network", network)
    val displayState = primaryDisplay?.state
    // Any other state, such as a doze state, maps to "unknown". null only occurs when no default
    // display was found.
    val displayStatus = when (displayState) {
        Display.STATE_ON -> "on"
        Display.STATE_OFF -> "off"
        null -> "unsupported"
        else -> "unknown"
    }
    metrics.put("physical_display", JSONObject()
        .put("status", displayStatus).put("method", "Android Display API")
        .put("message", "Eingebautes Display"))
    if (TabletManifest.hashPattern.matches(configurationRevision)) {
        metrics
            .put("configuration_revision", configurationRevision)
            .put("configuration_scope", "android_player")
    }
    // Registering a null receiver returns the last sticky battery broadcast without subscribing,
    // so nothing needs unregistering. EXTRA_PRESENT defaults to true, so an intent without that
    // extra is still reported.
    val batteryIntent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    if (batteryIntent != null && batteryIntent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true)) {
        val battery = JSONObject()
        val level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // Integer arithmetic: level 37 with scale 50 gives 74.
        if (level >= 0 && scale > 0) battery.put("percent", level * 100 / scale)
        val status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        // Only BATTERY_STATUS_CHARGING counts, so a full battery on power reads false.
        if (status >= 0) battery.put("charging", status == BatteryManager.BATTERY_STATUS_CHARGING)
        val plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
        // plugged is a bitmask of power sources where 0 means unplugged, so any positive value
        // counts as plugged.
        if (plugged >= 0) battery.put("plugged", plugged > 0)
        // The Int.MIN_VALUE default falls outside the accepted -50 to 150 °C window and is
        // dropped. A reading of 315 is stored as 31.5.
        val temperature = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
        // Battery temperature is reported in tenths of a degree Celsius.
        if (temperature in -500..1500) battery.put("temperature_c", temperature / 10.0)
        metrics.put("battery", battery)
    }
    // currentThermalStatus needs API 29 and is stored as the raw platform constant.
    if (Build.VERSION.SDK_INT >= 29) {
        context.getSystemService(PowerManager::class.java)?.let { power ->
            metrics.put("thermal", JSONObject().put("android_status", power.currentThermalStatus))
        }
    }
    return metrics
}
