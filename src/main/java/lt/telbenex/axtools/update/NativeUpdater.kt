/*
 * Runs the app's self-update: it restores an APK prepared in an earlier run, checks the server for
 * a newer manifest, builds the APK from a delta patch or a full download (or from a patch handed
 * over by a peer), and passes the verified file to the system installer. All blocking work runs
 * one job at a time on the single worker thread. Results come back to the main thread through
 * post, where set stores the state, tells the attached listener and fires onPrepared when the
 * ready release changes. The shared manifest and manifestText describe the release on offer. Each
 * public entry point returns early unless state.action matches its step: check, prepare on UPDATE,
 * install and continueInstall on INSTALL.
 */
package lt.telbenex.axtools.update

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import lt.telbenex.axtools.BuildConfig
import lt.telbenex.axtools.R
import lt.telbenex.axtools.swarm.PeerPrepare

/**
 * The internal constructor takes a ready UpdaterEnv, so the executors, validator, server, patcher
 * and clock can be supplied directly; both callbacks default to no-ops.
 */
class NativeUpdater internal constructor(
    private val context: Context,
    private val env: UpdaterEnv,
    private val onPrepared: (PreparedRelease?) -> Unit = {},
    private val onUpToDate: () -> Unit = {},
) {
    // Builds the real environment from the context and the optional relay via createEnv.
    constructor(
        context: Context,
        relay: UpdateRelay?,
        onPrepared: (PreparedRelease?) -> Unit = {},
        onUpToDate: () -> Unit = {},
    ) : this(context, createEnv(context, relay), onPrepared, onUpToDate)
    private companion object {
        fun createEnv(context: Context, relay: UpdateRelay?): UpdaterEnv {
            // single throws unless exactly one channel has the id from BuildConfig.UPDATE_CHANNEL,
            // so a build with an unknown channel fails when the updater is constructed.
            val channel = UpdateChannel.entries.single { it.id == BuildConfig.UPDATE_CHANNEL }
            val files = UpdateFiles(File(context.filesDir, "updates"))
            val validator = AndroidApkValidator(context)
            val server = UpdateProtocol
            // Adapts Bsdiff.apply to the patcher signature and forwards each progress count
            // unchanged.
            val applyPatch = { base: File, patch: File, output: File, size: Long, progress: (Long) -> Unit ->
                Bsdiff.apply(base, patch, output, size) { progress(it) }
            }
            // The APK of the running install, used as the base for delta patches.
            val installed = File(context.applicationInfo.sourceDir)
            // Two separate executors are needed because seed runs on the worker and blocks waiting
            // for seedRelay; if seeding ran on the same single thread, that wait could never
            // finish.
            val worker = Executors.newSingleThreadExecutor()
            val seeder = Executors.newSingleThreadExecutor()
            return UpdaterEnv(
                    channel, files, relay, validator, server, applyPatch,
                    installed, worker, seeder, clock = SystemClock::elapsedRealtime)
        }
    }
    private val channel = env.channel
    // Written on the worker thread and read on the main thread in set to decide which release
    // onPrepared reports.
    private var manifest: UpdateManifest? = null
    private var manifestText: String? = null
    private val handler = Handler(Looper.getMainLooper())
    private val worker = env.worker
    private val files = env.files
    private val validator = env.validator
    private var listener: ((UpdateState) -> Unit)? = null
    // Stays false until the first state that is not BUSY, so onPrepared fires at least once even
    // when the release code is still 0.
    private var settled = false
    // versionCode of the release ready to install, or 0 when none is ready.
    @Volatile var preparedVersionCode = 0L
        private set
    // Holds the awaitingPermission flag, which records that the user was sent to the
    // install-permission settings.
    private val preferences = context.getSharedPreferences("native-update", Context.MODE_PRIVATE)

    var state = UpdateState()
        private set

    // On the worker: loads the relay cache for the installed versionCode, then restores a prepared
    // update only if both the ready APK and its record exist. A relay failure is only logged and
    // does not stop the restore.
    init {
        worker.execute {
            try {
                env.relay?.let { relay ->
                    relay.load(validator.installed().versionCode)
                }
            } catch (error: Exception) {
                Log.w("AXUpdate", "Cannot load the relay cache", error)
            }
            try {
                files.cleanup(true)
                // A saved record larger than 256 KiB is not trusted and gets discarded.
                if (!files.ready.isFile || !files.record.isFile
                        || files.record.length() > UpdateProtocol.MAX_MANIFEST_SIZE) {
                    // Clears whatever half of the pair is left before offering a fresh check.
                    files.cleanup()
                    post(UpdateState(null, UpdateAction.CHECK))
                    return@execute
                }
                val text = files.record.readText()
                val candidate = UpdateProtocol.parse(text, channel)
                // A restored record is offered only while isNewer holds against the installed
                // build; otherwise its files are removed.
                if (candidate.isNewer(validator.installed().versionCode)) {
                    manifest = candidate
                    manifestText = text
                    // Restored as INSTALL without autoInstall, so continueInstall will not start
                    // the installer by itself after a restart.
                    post(UpdateState(context.getString(R.string.update_available,
                        candidate.versionName), UpdateAction.INSTALL))
                } else {
                    files.cleanup()
                    post(UpdateState(null, UpdateAction.CHECK))
                }
            } catch (error: Exception) {
                Log.w("AXUpdate", "Cannot restore prepared update", error)
                runCatching { files.cleanup() }
                post(UpdateState(null, UpdateAction.CHECK))
            }
        }
    }

    // Keeps a single listener, replacing any earlier one, and hands it the current state at once
    // so the UI can draw without waiting for the next change.
    fun attach(callback: (UpdateState) -> Unit) {
        listener = callback
        callback(state)
    }

    fun detach() {
        listener = null
    }

    // Moves worker results onto the main looper, so set and the listener run on the main thread.
    private fun post(next: UpdateState) {
        handler.post { set(next) }
    }

    // Progress (BUSY) states skip the release bookkeeping. For any other state the release code is
    // manifest.versionCode when the action is INSTALL and 0 otherwise. Example: CHECK then INSTALL
    // for version 57 calls onPrepared with 57; a later INSTALL for 57 calls nothing; a following
    // CHECK calls onPrepared(null).
    private fun set(next: UpdateState) {
        state = next
        if (next.action != UpdateAction.BUSY) {
            val releaseCode = manifest?.versionCode
                ?.takeIf { next.action == UpdateAction.INSTALL } ?: 0L
            if (releaseCode != preparedVersionCode || !settled) {
                settled = true
                preparedVersionCode = releaseCode
                onPrepared(manifest?.takeIf { next.action == UpdateAction.INSTALL }
                    ?.let { PreparedRelease(it.versionName, it.versionCode) })
            }
        }
        listener?.invoke(next)
    }

    // Calls set directly instead of post, so a second call to check or prepare already sees the
    // new state and returns.
    private fun busy(resource: Int) {
        set(UpdateState(context.getString(resource)))
    }

    // Ignored while busy. The worker first clears the files and the manifest, so a failed fetch
    // leaves no release on offer. A newer release yields UPDATE; otherwise the state returns to
    // CHECK, onUpToDate runs and the relay may be seeded.
    fun check() {
        if (state.action == UpdateAction.BUSY) return
            busy(R.string.update_checking)
            worker.execute {
            try {
                files.cleanup()
                manifest = null
                manifestText = null
                val text = env.server.fetchManifest(channel)
                val parsed = UpdateProtocol.parse(text, channel)
                manifest = parsed
                manifestText = text
                if (parsed.isNewer(validator.installed().versionCode)) {
                    post(UpdateState(context.getString(R.string.update_available,
                        parsed.versionName), UpdateAction.UPDATE))
                } else {
                    post(UpdateState(context.getString(R.string.update_latest), UpdateAction.CHECK))
                    handler.post(onUpToDate)
                    val relay = env.relay
                    // Seeds only when the relay does not already offer this exact versionCode for
                    // every channel. seed blocks the worker until it finishes or times out.
                    if (relay != null && relay.offer() !=
                            RelayOffer(parsed.versionCode, UpdateChannel.entries.toSet())) {
                        seed(relay, text, parsed)
                    }
                }
            } catch (error: Exception) {
                // The server message is used unless the error is an UpdateSpaceException, which
                // fail maps to the space message.
                fail(error, R.string.update_server_error)
            }
        }
    }

    // Runs only from UPDATE with a manifest. The engine builds the ready APK; the log text names a
    // full-download fallback after a delta failure. Download percentages are posted as progress.
    // It ends in INSTALL with autoInstall, so continueInstall goes on without another tap.
    fun prepare() {
        if (state.action != UpdateAction.UPDATE) return
            val pending = manifest ?: return
            busy(R.string.update_preparing)
            worker.execute {
            try {
                engine({ artifact, output ->
                    env.server.download(artifact, output) { percent ->
                        post(UpdateState(context.getString(R.string.update_download, percent)))
                    }
                }, { error -> Log.w("AXUpdate", "Delta failed; using verified full fallback", error) })
                        .prepare(pending, validator.installed().versionCode, env.installedApk)
                // manifestText is set together with manifest in check; if it is missing, this
                // throws and the error goes to fail.
                val text = requireNotNull(manifestText)
                // The record is written only after the engine has succeeded, so init never finds a
                // record for an APK that was not finished.
                saveRecord(text)
                env.relay?.let { relay ->
                    post(UpdateState(context.getString(R.string.update_preparing)))
                    seed(relay, text, pending)
                }
                post(UpdateState(context.getString(R.string.update_available,
                    pending.versionName), UpdateAction.INSTALL, autoInstall = true))
            } catch (error: Exception) {
                // Any failure removes the partial files, so init cannot restore them.
                runCatching { files.cleanup() }
                fail(error)
            }
        }
    }

    // Can be called from any thread and does its state check on the main thread. settle makes sure
    // done runs at most once, even when more than one path reports. If the post is rejected, the
    // peer gets REFUSED.
    fun prepareFromPeer(manifestText: String, patch: File, done: (PeerPrepare) -> Unit) {
        val settle = AtomicBoolean()
        val report: (PeerPrepare) -> Unit = { result ->
            if (settle.compareAndSet(false, true)) done(result)
        }
        if (!handler.post { acceptFromPeer(manifestText, patch, report) }) {
            report(PeerPrepare.REFUSED)
        }
    }

    private fun acceptFromPeer(
            manifestText: String, patch: File, report: (PeerPrepare) -> Unit,
    ) {
        // A peer update is accepted only when idle (CHECK) or when a release is merely offered
        // (UPDATE). It is refused while busy or when a release is already prepared.
        if (state.action != UpdateAction.CHECK && state.action != UpdateAction.UPDATE) {
            report(PeerPrepare.REFUSED)
            return
        }
        // Saved so the state can be put back if the executor rejects the job.
        val before = state
        busy(R.string.update_preparing)
        try {
            worker.execute {
                inBackground {
                    preparePeerDelta(manifestText, patch, report)
                }
            }
        } catch (error: RejectedExecutionException) {
            Log.w("AXUpdate", "Updater worker unavailable", error)
            set(before)
            report(PeerPrepare.REFUSED)
        }
    }

    // Lowers the worker thread's priority for the peer patch and restores the old value
    // afterwards, because the same thread runs later update jobs.
    private fun inBackground(work: () -> Unit) {
        val original = Process.getThreadPriority(Process.myTid())
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
        try {
            work()
        } finally {
            Process.setThreadPriority(original)
        }
    }

    // result and next start as FAILED and CHECK and change only when every step succeeds. The
    // finally block removes the files on any outcome other than PREPARED and reports through the
    // main thread. If that post is rejected, it reports directly.
    private fun preparePeerDelta(manifestText: String, patch: File, report: (PeerPrepare) -> Unit) {
        var result = PeerPrepare.FAILED
        var next: UpdateState = UpdateState(null, UpdateAction.CHECK)
        try {
            val candidate = UpdateProtocol.parse(manifestText, channel)
            val version = validator.installed().versionCode
            if (!candidate.isNewer(version)) {
                throw UpdateSecurityException("Target is not newer")
            }
            var deltaFailure: Exception? = null
            // Lazy, so the installed APK is hashed only when the engine first asks for a download.
            // If patchFor finds no patch for this version and hash, the value is null and every
            // request below is refused.
            val patchArtifact by lazy {
                candidate.patchFor(version, fileSha256(env.installedApk))?.artifact
            }
            try {
                // Only the delta patch received from the peer may be used as a download.
                engine({ artifact, output ->
                    if (artifact != patchArtifact) {
                        throw UpdateSecurityException("Peers relay no full APK")
                    }
                    patch.copyTo(output, overwrite = true)
                }, { error -> deltaFailure = error }).prepare(
                        candidate, version, env.installedApk)
            } catch (error: Exception) {
                // Example: the peer's patch fails verification, so deltaFailed stores that error.
                // When the engine then asks for any other artifact, the download throws. The
                // stored delta error is rethrown, so the log shows the real cause instead of the
                // refusal.
                throw deltaFailure ?: error
            }
            saveRecord(manifestText)
            manifest = candidate
            this.manifestText = manifestText
            // A release from a peer starts without a pending permission request and is offered as
            // INSTALL without autoInstall.
            preferences.edit().putBoolean("awaitingPermission", false).apply()
            next = UpdateState(context.getString(
                    R.string.update_available, candidate.versionName), UpdateAction.INSTALL)
            result = PeerPrepare.PREPARED
        } catch (error: UpdateSpaceException) {
            result = PeerPrepare.SPACE
        } catch (error: Exception) {
            Log.w("AXUpdate", "Peer update failed", error)
        } finally {
            if (result != PeerPrepare.PREPARED) runCatching { files.cleanup() }
            val settledState = next
            val settledResult = result
            // report sits in a finally block, so the peer still gets its result if set or the
            // listener throws.
            if (!handler.post {
                        try {
                            set(settledState)
                        } finally {
                            report(settledResult)
                        }
                    }) report(settledResult)
        }
    }

    // Wraps the patcher so progress is posted only when the whole percent changes. Example: with
    // size 200_000_000, produced 1_000_000 and 1_999_999 both give 0% (one post), and 2_000_000
    // gives 1%. A phase of "verifying" shows the verifying text; any other phase shows preparing.
    private fun engine(
            download: (UpdateArtifact, File) -> Unit,
            deltaFailed: (Exception) -> Unit,
    ) = UpdateEngine(files, download, { base, patch, output, size ->
        var lastPercent = -1
        env.patcher(base, patch, output, size) { produced ->
            val percent = ((100 * produced) / size).toInt()
            if (percent != lastPercent) {
                lastPercent = percent
                post(UpdateState(context.getString(R.string.update_preparing) + " $percent%"))
            }
        }
    }, validator::validate, env.space, { phase ->
        post(UpdateState(context.getString(
                if (phase == "verifying") R.string.update_verifying
                else R.string.update_preparing)))
    }, deltaFailed)

    // Writes to a .part file, syncs it to disk, then renames it over the record. If the rename
    // fails, this throws, so callers never treat an unsaved record as saved.
    private fun saveRecord(text: String) {
        val partial = File(files.directory, "ready.json.part")
        partial.outputStream().use { stream ->
            stream.write(text.toByteArray(Charsets.UTF_8))
            stream.fd.sync()
        }
        if (!partial.renameTo(files.record)) throw IOException("Cannot save prepared update")
    }

    // Runs seedRelay on the seeder with a deadline of start plus budget, and waits on the calling
    // thread for at most seedTimeoutMs. On timeout the task is cancelled with an interrupt. Every
    // failure is only logged, so seeding never fails a check or a prepare.
    private fun seed(relay: UpdateRelay, text: String, candidate: UpdateManifest) {
        val started = env.clock()
        val budget = env.seedTimeoutMs
        try {
            val seed = env.seeder.submit { seedRelay(relay, text, candidate,
                    env.server, env.clock, started + budget) }
            try {
                seed.get(env.seedTimeoutMs, TimeUnit.MILLISECONDS)
            } catch (error: TimeoutException) {
                seed.cancel(true)
                Log.w("AXUpdate", "Relay seeding timed out")
            }
        } catch (error: ExecutionException) {
            Log.w("AXUpdate", "Relay seeding failed", error.cause)
        } catch (error: Exception) {
            Log.w("AXUpdate", "Relay seeding failed", error)
        }
    }

    // Passes installRoute the SDK level, whether this app may request package installs (O and
    // later), and whether the global unknown-sources setting is on before O (always true from O).
    private fun route() = installRoute(
            Build.VERSION.SDK_INT,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    context.packageManager.canRequestPackageInstalls(),
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || Settings.Secure.getInt(
                    context.contentResolver, Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1,
    )

    // Goes on with a pending install: a verified APK is launched, an autoInstall release is
    // verified, and after a permission detour the install is retried once the route allows it.
    fun continueInstall(activity: Activity) {
        if (state.action != UpdateAction.INSTALL) return
        if (state.launchVerified) launch(activity)
        else if (state.autoInstall) {
            install(activity)
        } else if (preferences.getBoolean("awaitingPermission", false) &&
                route() == InstallRoute.INSTALL) {
            install(activity)
        }
    }

    // Clears launchVerified and autoInstall first, so continueInstall does not repeat the step.
    // Without permission, it sets awaitingPermission, shows the matching message and offers the
    // settings screen. With permission, the worker checks that the ready file exists, matches the
    // full artifact's hash and passes the validator. It then posts INSTALL with launchVerified,
    // which the next continueInstall turns into launch.
    fun install(activity: Activity) {
        if (state.action != UpdateAction.INSTALL) return
            state = state.copy(launchVerified = false, autoInstall = false)
            val route = route()
            if (route != InstallRoute.INSTALL) {
                preferences.edit().putBoolean("awaitingPermission", true).apply()
                val message = if (route == InstallRoute.APP_PERMISSION) {
                    R.string.update_allow_install
                } else {
                    R.string.update_allow_legacy
                }
                set(UpdateState(context.getString(message), UpdateAction.INSTALL))
                AlertDialog.Builder(activity).setMessage(message)
                        .setPositiveButton(R.string.update_settings) { _, _ ->
                            try {
                                val intent = if (route == InstallRoute.APP_PERMISSION) {
                                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                            Uri.parse("package:${context.packageName}"))
                                } else {
                                    Intent(Settings.ACTION_SECURITY_SETTINGS)
                                }
                                activity.startActivity(intent)
                            } catch (error: Exception) {
                                Log.w("AXUpdate", "Install settings unavailable", error)
                            }
                        }.setNegativeButton(android.R.string.cancel, null).show()
                return
            }
            preferences.edit().putBoolean("awaitingPermission", false).apply()
            val pending = manifest ?: return
            busy(R.string.update_verifying)
            worker.execute {
            try {
                requirePrepared(files.ready)
                verifyArtifact(files.ready, pending.full)
                validator.validate(files.ready, pending)
                post(UpdateState(context.getString(R.string.update_available,
                    pending.versionName), UpdateAction.INSTALL, launchVerified = true))
            } catch (error: Exception) {
                runCatching { files.cleanup() }
                fail(error)
            }
        }
    }

    // Happens only once for each verification, because the flag is cleared before the installer
    // starts. The FileProvider URI, the read-grant flag and the ClipData let the system installer
    // read the private file. On failure the state stays INSTALL and the dialog offers security
    // settings or a retry.
    private fun launch(activity: Activity) {
        if (!state.launchVerified) return
            state = state.copy(launchVerified = false)
            try {
                val uri = FileProvider.getUriForFile(context,
                    "${context.packageName}.updates", files.ready)
                val intent = Intent(Intent.ACTION_INSTALL_PACKAGE)
                intent.setDataAndType(uri, "application/vnd.android.package-archive")
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.clipData = ClipData.newRawUri("AX Tools", uri)
                intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, false)
                activity.startActivity(intent)
            } catch (error: Exception) {
            Log.w("AXUpdate", "System installer unavailable", error)
            set(UpdateState(context.getString(R.string.update_error), UpdateAction.INSTALL))
            AlertDialog.Builder(activity).setMessage(R.string.update_error)
                    .setPositiveButton(R.string.update_settings) { _, _ ->
                        runCatching {
                            activity.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
                        }
                    }.setNegativeButton(R.string.update_retry_install, null).show()
        }
    }

    // Logs the error, shows the space message for an UpdateSpaceException and otherwise the given
    // message, and returns to CHECK so the user can start again.
    private fun fail(error: Exception, message: Int = R.string.update_error) {
        Log.w("AXUpdate", "Update failed", error)
        val resource = if (error is UpdateSpaceException) R.string.update_space_error else message
        post(UpdateState(context.getString(resource), UpdateAction.CHECK))
    }
}
