/*
 * Owns the single GeckoView runtime and browser session and the built-in extension's two native
 * messaging channels. It also builds services lazily: the update relay and updaters, the swarm
 * node and bridge, the app lock, the perf sampler and keep-awake. initializeBrowser must run
 * before startBrowser, which installs the extension, then registers both delegates and loads the
 * start page. The settings port carries toggles, haptic tests and bug reports from a content
 * script on the remote page, while the swarm port links only extension pages to SwarmBridge.
 * Several results of background work, such as the bug report reply and swarm notices, are posted
 * to mainHandler before they touch shared state.
 */
package lt.telbenex.axtools

import android.app.Application
import android.app.NotificationManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import lt.telbenex.axtools.perf.PerfRing
import lt.telbenex.axtools.perf.PerfSampler
import lt.telbenex.axtools.perf.WakeLog
import lt.telbenex.axtools.swarm.PeerPrepare
import lt.telbenex.axtools.swarm.RelayTarget
import lt.telbenex.axtools.swarm.SwarmBridge
import lt.telbenex.axtools.swarm.SwarmHello
import lt.telbenex.axtools.swarm.SwarmNode
import lt.telbenex.axtools.update.NativeUpdater
import lt.telbenex.axtools.update.PreferencesUpdateNoticeStore
import lt.telbenex.axtools.update.RcUpdater
import lt.telbenex.axtools.update.UpdateChannel
import lt.telbenex.axtools.update.UpdateNotice
import lt.telbenex.axtools.update.UpdateRelay
import lt.telbenex.axtools.update.fileSha256
import org.json.JSONObject
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoRuntime
import org.mozilla.geckoview.GeckoRuntimeSettings
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoSessionSettings
import org.mozilla.geckoview.WebExtension
import org.mozilla.geckoview.WebRequestError

private const val SWARM_NATIVE_APP_ID = "ax_tools_swarm"

private const val SETTINGS_NATIVE_APP_ID = "ax_tools_settings"

val RC_SELF_UPDATE: Boolean get() = false

private const val LOG_TAG = "AXTools"

const val START_URL = "http://grid.example:8003/Execute/Display"

private const val EXTENSION_LOCATION = "resource://android/assets/webextension/"

private const val HAPTIC_MS = 400L

private const val EXTENSION_ID = "ax-tools-userscripts@ax-tools.local"

private const val SETTINGS_MESSAGE_OPEN = "open-settings"

private const val SETTINGS_MESSAGE_CLOSE = "close-settings"

private const val SETTINGS_MESSAGE_VISIBILITY = "settings-visibility"

// tuscias ar about: adresas keiciamas pradiniu
fun browserRecoveryUri(failedUri: String?): String =
    if (!failedUri.isNullOrBlank() && !failedUri.startsWith("about:")) failedUri else START_URL

class AxToolsApplication : Application() {
    /**
     * single throws unless exactly one channel matches the build's configured id, so a mismatch
     * fails on first use.
     */
    private val relay by lazy {
        val root = File(filesDir, "relay")
        val channel = UpdateChannel.entries.single { it.id == BuildConfig.UPDATE_CHANNEL }
        UpdateRelay(root, channel)
    }

    val rcUpdater by lazy {
        RcUpdater(this)
    }

    val updater by lazy {
        NativeUpdater(
            this, relay,
            { release -> updateNotice.prepared(release) },
            { updateNotice.upToDate() },
        )
    }

    internal val updateNotice by lazy {
        UpdateNotice(
            BuildConfig.VERSION_CODE.toLong(), PreferencesUpdateNoticeStore(this),
            SystemClock::elapsedRealtime,
        )
    }

    /**
     * Version codes heard from peers reach updateNotice through mainHandler, as
     * AppRelayTarget.path does.
     */
    internal val swarm by lazy {
        SwarmNode(
            this, SwarmHello.STABLE, BuildConfig.VERSION_CODE.toLong(),
            AppRelayTarget(relay, updater),
        ) { versionCode -> mainHandler.post { updateNotice.seen(versionCode) } }
    }

    private val swarmBridge by lazy {
        // Each task the bridge schedules runs on the main thread, timed by perfSampler if one
        // exists at post time. Building the bridge also installs it back into swarm.
        SwarmBridge(swarm, swarm.anchors) { task ->
            val work = Runnable { task() }
            mainHandler.post(perfSampler?.timed(work) ?: work)
        }.also { swarm.bridge = it }
    }

    /**
     * The lazy values above read this only on first use, after construction has assigned it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread, so report files are written one at a time; reportBusy also refuses
     * overlapping requests.
     */
    private val reportExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val perfRing by lazy {
        PerfRing(File(cacheDir, "perf-probe/samples.json"))
    }
    private val perfWake by lazy {
        WakeLog(File(cacheDir, "perf-probe/wake.json"))
    }

    private var perfRingCleared = false

    /**
     * Read on the report thread inside shareBugReport as well as on the main thread.
     */
    @Volatile
    private var perfSampler: PerfSampler? = null

    /**
     * Each lock event is also recorded as a perf mark, which does nothing while no sampler exists.
     */
    val appLock by lazy {
        AppLockHost(this, mainHandler) { perfMark(it) }
    }

    internal val systemBrightness by lazy {
        SystemBrightness(this)
    }

    private var keepAwake: KeepAwake? = null

    private var runtime: GeckoRuntime? = null
    private var browserSession: GeckoSession? = null
    private var settingsPort: WebExtension.Port? = null
    /**
     * The last visibility the settings script reported. It is reset to false whenever the port is
     * new, lost or failing, and bug reports are accepted only while it is true.
     */
    private var settingsVisible = false
    private var settingsVisibilityListener: SettingsVisibilityListener? = null
    private var swarmPort: WebExtension.Port? = null
    private var loadErrorListener: LoadErrorListener? = null
    /**
     * Must return true for a report to count as shared. While it is null, every report request
     * fails.
     */
    private var bugReportShareListener: ((File) -> Boolean)? = null
    private var reportBusy = false

    /**
     * Throws a lateinit-style exception until initializeBrowser has run.
     */
    val session: GeckoSession
        get() = browserSession
            ?: throw UninitializedPropertyAccessException("lateinit property session has not been initialized")
    var canGoBack = false
        private set
    /**
     * Set by onLoadError and kept until clearLoadError; refreshBrowser uses it to choose between a
     * plain reload and loading failedUri again.
     */
    var hasLoadError = false
        private set
    var failedUri: String? = null
        private set
    private var browserStarted = false

    private val settingsPortDelegate = object : WebExtension.PortDelegate {
        override fun onPortMessage(message: Any, port: WebExtension.Port) {
            // Messages from any other port, and any that are not JSON objects, are ignored, and
            // unknown types are dropped. Toggles apply only when the field really is a Boolean, so
            // a missing or mistyped value changes nothing.
            if (port !== settingsPort || message !is JSONObject) return
            when (message.optString("type")) {
                SETTINGS_MESSAGE_VISIBILITY -> {
                    (message.opt("visible") as? Boolean)?.let(::updateSettingsVisibility)
                }

                "bug-report" -> shareBugReport(message, port)
                "perf-probe" -> (message.opt("enabled") as? Boolean)?.let(::setPerfProbe)
                "keep-awake" -> (message.opt("enabled") as? Boolean)?.let(::setKeepAwake)
                "app-lock" -> (message.opt("enabled") as? Boolean)?.let(appLock::setEnabled)
                "app-lock-set-pattern" -> appLock.requestPatternSetup()
                "haptic" -> {
                    // The outcome string goes back to the page, and a failed post is swallowed.
                    val answer = vibrate()
                    try {
                        port.postMessage(JSONObject().put("type", "haptic-result").put("answer", answer))
                    } catch (_: Exception) {
                    }
                }
            }
        }

        override fun onDisconnect(port: WebExtension.Port) {
            // A stale port's disconnect is ignored, so it cannot clear a newer connection.
            if (port !== settingsPort) return
            settingsPort = null
            updateSettingsVisibility(false)
        }
    }

    private val settingsMessageDelegate = object : WebExtension.MessageDelegate {
        // One-shot messages get no reply; only traffic on the port is handled.
        override fun onMessage(
            nativeApp: String, message: Any, sender: WebExtension.MessageSender
        ): GeckoResult<Any>? = null

        override fun onConnect(port: WebExtension.Port) {
            // Untrusted senders are refused. A newer trusted port disconnects and replaces the old
            // one, and visibility starts as false until the script reports it.
            if (!isTrustedSettingsSender(port.sender)) {
                port.disconnect()
                return
            }
            settingsPort?.disconnect()
            settingsPort = port
            port.setDelegate(settingsPortDelegate)
            updateSettingsVisibility(false)
        }
    }

    fun setBugReportShareListener(listener: ((File) -> Boolean)?) {
        bugReportShareListener = listener
    }

    /** Writes the report off the main thread and hands the file to the share listener. */
    private fun shareBugReport(message: JSONObject, port: WebExtension.Port) {
        // requestId is cut to MAX_REQUEST_ID_CHARS and echoed in the reply.
        val requestId = message.optString("requestId").take(MAX_REQUEST_ID_CHARS)
        // Answers ok=false at once in four cases: settings are hidden, a report is already in
        // progress, no share listener is set, or report is missing, not a string, or over 393216
        // characters.
        if (
            !settingsVisible || reportBusy ||
            bugReportShareListener == null ||
            (message.opt("report") as? String)
                .let { it == null || it.length > MAX_REPORT_CHARS }
        ) {
            return replyToBugReport(port, requestId, false)
        }
        val report = message.opt("report") as String
        // Set on the main thread and cleared there in the posted callback.
        reportBusy = true
        reportExecutor.execute {
            // Any failure, including reading the bundled manifest's version, makes file null and
            // the reply ok=false. A failure in a perf section only leaves that section null.
            val file = try {
                val extensionVersion = assets.open("webextension/manifest.json").bufferedReader().use {
                    JSONObject(it.readText()).getString("version")
                }
                val samples = try {
                    perfSampler?.reportSamples()
                } catch (_: Exception) {
                    null
                }
                val wake = try {
                    perfSampler?.reportWake()
                } catch (_: Exception) {
                    null
                }
                BugReportStore(File(cacheDir, "bug-reports")).create(
                    report, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE,
                    extensionVersion, samples, wake,
                )
            } catch (_: Exception) {
                null
            }
            mainHandler.post {
                reportBusy = false
                // Settings may have closed or reconnected while the report was written.
                val shared = file != null && settingsVisible &&
                    port === settingsPort &&
                    bugReportShareListener?.invoke(file) == true
                replyToBugReport(port, requestId, shared)
            }
        }
    }

    /**
     * Replies only to the port that is still current, so a reconnected page never receives an
     * older request's result.
     */
    private fun replyToBugReport(port: WebExtension.Port, requestId: String, ok: Boolean) {
        try {
            if (port === settingsPort) {
                port.postMessage(JSONObject().put("type", "bug-report-result")
                    .put("requestId", requestId).put("ok", ok))
            }
        } catch (_: Exception) {
        }
    }

    /** Vibrates once and describes the device state and the outcome. */
    fun vibrate(): String {
        val ringer = getSystemService(AudioManager::class.java)?.ringerMode
        val interruption = getSystemService(NotificationManager::class.java)?.currentInterruptionFilter
        // The prefix reads "<model> api<sdk> ringer<mode> dnd<filter>", and either of the last two
        // prints null when its service is missing.
        val environment = "${Build.MODEL} api${Build.VERSION.SDK_INT} ringer$ringer dnd$interruption"
        val vibrator = getSystemService(Vibrator::class.java)
            ?: return "$environment no-service"
        if (!vibrator.hasVibrator()) return "$environment no-vibrator"
        val attrs = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
        // Runtime exceptions from the vibrator are reported by class name instead of being thrown.
        return try {
            // API 26 and above use a one-shot effect at default amplitude, while older levels use
            // the deprecated millisecond overload. Both vibrate for HAPTIC_MS, 400 ms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(HAPTIC_MS, VibrationEffect.DEFAULT_AMPLITUDE), attrs)
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(HAPTIC_MS, attrs)
            }
            "$environment vibrated"
        } catch (error: RuntimeException) {
            "$environment ${error.javaClass.simpleName}"
        }
    }

    /**
     * The sampler is created on the first enable and reused afterwards, and disabling keeps the
     * instance.
     */
    private fun setPerfProbe(enabled: Boolean) {
        val existing = perfSampler
        if (enabled) {
            (existing ?: PerfSampler(this, mainHandler, perfRing, perfWake).also {
                perfSampler = it
            }).setEnabled(true)
        } else if (existing != null) {
            existing.setEnabled(false)
        } else {
            // A run that starts with the probe OFF must not inherit the previous run's samples.
            // This happens once per process.
            if (!perfRingCleared) {
                perfRingCleared = true
                perfRing.clear()
                perfWake.clear()
            }
        }
    }

    fun perfMark(kind: String) {
        perfSampler?.mark(kind)
    }

    private fun setKeepAwake(enabled: Boolean) {
        // Disabling before any enable does nothing, so no KeepAwake is built only to be turned
        // off.
        if (!enabled && keepAwake == null) return
        (keepAwake ?: KeepAwake(this, ::perfMark).also { keepAwake = it })
            .setEnabled(enabled)
    }

    fun initializeBrowser() {
        // Repeat calls do nothing. The runtime is created and the session opened on it, but
        // nothing loads until startBrowser.
        if (browserSession != null) return

        runtime = GeckoRuntime.create(
            this,
            GeckoRuntimeSettings.Builder()
                .configFilePath("")
                .allowInsecureConnections(GeckoRuntimeSettings.ALLOW_ALL)
                .build()
        )
        browserSession = GeckoSession(
            GeckoSessionSettings.Builder()
                .usePrivateMode(false)
                .build()
        ).apply {
            setSelectionActionDelegate(object : GeckoSession.SelectionActionDelegate {})
            navigationDelegate = object : GeckoSession.NavigationDelegate {
                override fun onCanGoBack(session: GeckoSession, canGoBack: Boolean) {
                    this@AxToolsApplication.canGoBack = canGoBack
                }

                override fun onLoadError(
                    session: GeckoSession, uri: String?, error: WebRequestError
                ): GeckoResult<String> {
                    // Records the failure, keeping the last non-null failing URI, notifies the
                    // listener, and replaces the error page with about:blank.
                    hasLoadError = true
                    uri?.let { failedUri = it }
                    loadErrorListener?.onLoadError()
                    return GeckoResult.fromValue("about:blank")
                }
            }
            open(runtime ?: throw UninitializedPropertyAccessException("lateinit property runtime has not been initialized"))
        }
    }

    fun setLoadErrorListener(listener: LoadErrorListener) {
        loadErrorListener = listener
        // A listener registered after a failure is told at once, so the error is not missed.
        if (hasLoadError) listener.onLoadError()
    }

    fun clearLoadErrorListener(listener: LoadErrorListener) {
        if (loadErrorListener === listener) loadErrorListener = null
    }

    fun clearLoadError() {
        hasLoadError = false
        failedUri = null
    }

    internal fun setSettingsVisibilityListener(listener: SettingsVisibilityListener) {
        settingsVisibilityListener = listener
        // Replays the current visibility to the new listener at once.
        listener.onSettingsVisibilityChanged(settingsVisible)
    }

    internal fun clearSettingsVisibilityListener(listener: SettingsVisibilityListener) {
        if (settingsVisibilityListener === listener) settingsVisibilityListener = null
    }

    fun openSettings() = sendSettingsMessage(SETTINGS_MESSAGE_OPEN)

    fun closeSettings() = sendSettingsMessage(SETTINGS_MESSAGE_CLOSE)

    fun startBrowser() {
        // browserStarted is set before the asynchronous install, so a failed install is not
        // retried in this process. The check throws if initializeBrowser has not run.
        if (browserStarted) return
        check(browserSession != null) { "Browser must be initialized before it is started" }
        browserStarted = true
        (runtime ?: throw UninitializedPropertyAccessException("lateinit property runtime has not been initialized"))
            .webExtensionController
            .ensureBuiltIn(
                EXTENSION_LOCATION,
                EXTENSION_ID,
            )
            .accept({ extension ->
                mainHandler.post {
                    if (extension == null) {
                        Log.e(LOG_TAG, "Built-in userscripts installed without an extension")
                        return@post
                    }
                    // Both delegates are registered before loadUri, so scripts on the first page
                    // can already connect.
                    session.webExtensionController
                        .setMessageDelegate(extension, settingsMessageDelegate, SETTINGS_NATIVE_APP_ID)
                    extension.setMessageDelegate(swarmMessageDelegate, SWARM_NATIVE_APP_ID)
                    session.loadUri(START_URL)
                }
            }, { error ->
                Log.e(LOG_TAG, "Could not install built-in userscripts", error)
            })
    }

    fun refreshBrowser() {
        // For example, a failedUri that is null, blank or starts with about: loads START_URL
        // instead; any other failing address is loaded again as it is.
        if (hasLoadError) session.loadUri(browserRecoveryUri(failedUri))
        else session.reload()
    }

    /**
     * Returns false when there is no port or posting throws IllegalStateException. In that case
     * the port is dropped and settings are marked hidden. Open messages also carry versionName.
     */
    private fun sendSettingsMessage(type: String): Boolean {
        val port = settingsPort ?: return false
        return try {
            port.postMessage(JSONObject().put("type", type).apply {
                if (type == SETTINGS_MESSAGE_OPEN) put("versionName", BuildConfig.VERSION_NAME)
            })
            true
        } catch (error: IllegalStateException) {
            Log.w(LOG_TAG, "Settings content-script port is unavailable", error)
            settingsPort = null
            updateSettingsVisibility(false)
            false
        }
    }

    private fun updateSettingsVisibility(visible: Boolean) {
        settingsVisible = visible
        settingsVisibilityListener?.onSettingsVisibilityChanged(visible)
    }

    /**
     * Accepts only a top-level content script in this app's session whose page uses http on the
     * configured remote host at REMOTE_PORT.
     */
    private fun isTrustedSettingsSender(sender: WebExtension.MessageSender): Boolean {
        if (
            sender.session !== session || sender.environmentType != WebExtension.MessageSender.ENV_TYPE_CONTENT_SCRIPT ||
            !sender.isTopLevel
        ) {
            return false
        }
        val uri = Uri.parse(sender.url)
        return uri.scheme == "http" && uri.host == "grid.example" &&
            uri.port == REMOTE_PORT
    }

    /** Bridges the app's update stack to the swarm. */
    private inner class AppRelayTarget(
        override val relay: UpdateRelay,
        private val updater: NativeUpdater,
    ) : RelayTarget {
        override val ownChannel = relay.ownChannel
        override val installedVersionCode = BuildConfig.VERSION_CODE.toLong()

        // The installed APK does not change while the process runs.
        private val sha256 by lazy { fileSha256(File(applicationInfo.sourceDir)) }

        override fun installedSha256() = sha256

        override fun preparedVersionCode() = updater.preparedVersionCode

        override fun prepare(manifestText: String, patch: File, done: (PeerPrepare) -> Unit) =
            updater.prepareFromPeer(manifestText, patch, done)

        override fun path(versionCode: Long, closed: Boolean) {
            // UpdateNotice is used on the main thread.
            mainHandler.post { updateNotice.swarmPath(versionCode, closed) }
        }

        /**
         * The same clock that UpdateNotice uses, so times from both can be compared.
         */
        override fun now() = SystemClock.elapsedRealtime()
    }

    /** Only the built-in extension's own pages may drive the swarm. */
    private val swarmPortDelegate = object : WebExtension.PortDelegate {
        override fun onPortMessage(message: Any, port: WebExtension.Port) {
            // Messages from a replaced port are dropped.
            if (port === swarmPort && message is JSONObject) swarmBridge.onMessage(message)
        }

        override fun onDisconnect(port: WebExtension.Port) {
            // Only the current port's disconnect detaches the bridge.
            if (port === swarmPort) {
                swarmPort = null
                swarmBridge.detach()
            }
        }
    }

    private val swarmMessageDelegate = object : WebExtension.MessageDelegate {
        override fun onMessage(
            nativeApp: String, message: Any, sender: WebExtension.MessageSender
        ): GeckoResult<Any>? = null

        override fun onConnect(port: WebExtension.Port) {
            // Accepts only ports opened from this extension's own pages. A new port replaces the
            // old one, and the send callback checks identity, so a replaced port receives nothing
            // more.
            val sender = port.sender
            if (
                sender.environmentType != WebExtension.MessageSender.ENV_TYPE_EXTENSION ||
                sender.webExtension.id != EXTENSION_ID
            ) {
                port.disconnect()
                return
            }
            swarmPort?.disconnect()
            swarmPort = port
            port.setDelegate(swarmPortDelegate)
            swarmBridge.attach { message -> if (swarmPort === port) port.postMessage(message) }
        }
    }

    private companion object {
        const val REMOTE_PORT = 8003
        const val MAX_REPORT_CHARS = 384 * 1024
        const val MAX_REQUEST_ID_CHARS = 32
    }
}
