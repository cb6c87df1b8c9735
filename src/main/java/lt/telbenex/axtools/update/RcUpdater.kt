/*
 * Keeps one release-candidate build of the app on disk and hands it to the system installer. A
 * check on the single worker thread fetches and parses the manifest, compares its SHA-256 with the
 * installed APK, then downloads, verifies and promotes the APK and saves the manifest as a record.
 * Construction restores a promoted build and record left on disk. Worker results reach `state` and
 * the single listener only through the main-looper handler. The order of use is `check`, then
 * `install`, which re-verifies the file, then `continueInstall`, which launches the installer once
 * `launchVerified` is set.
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
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import lt.telbenex.axtools.R
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executors

/**
 * `parseRcManifest` accepts only this exact url, and every artifact it builds uses this path
 * rather than anything read from the JSON.
 */
const val RC_APK_PATH = "/rc/ax-tools-rc-arm64.apk"
const val RC_MANIFEST_URL = "https://apk.updates.example/rc/rc.json"
const val RC_PACKAGE = "lt.telbenex.axtools.rc"

/**
 * Exactly 40 lowercase hex characters, so uppercase input fails; `hashPattern` likewise requires
 * exactly 64.
 */
private val sourcePattern = Regex("^[0-9a-f]{40}$")
private val hashPattern = Regex("^[0-9a-f]{64}$")

/**
 * The internal constructor takes an injected `RcEnv`; the public one wires the real Android
 * dependencies through `rcEnvFor`.
 */
class RcUpdater internal constructor(private val context: Context, private val env: RcEnv) {
    constructor(context: Context) : this(context, rcEnvFor(context))

    // Holds only the `awaitingPermission` flag, which survives a process restart so
    // `continueInstall` can resume after the user returns from settings.
    private val preferences = context.getSharedPreferences("rc-update", Context.MODE_PRIVATE)
    private val files = env.files
    private val handler = Handler(Looper.getMainLooper())
    // Written on the worker thread and read on the main thread; null means no verified build is
    // available to install.
    @Volatile private var manifest: RcManifest? = null
    var state = UpdateState()
        private set
    private var listener: ((UpdateState) -> Unit)? = null

    // Restoring reads files, so it runs on the worker; any exception wipes the update files and
    // offers a fresh check.
    init {
        env.worker.execute {
            val restored = try {
                restore()
            } catch (failure: Exception) {
                Log.w("AXUpdate", "Cannot restore prepared RC", failure)
                runCatching { files.cleanup() }
                null
            }
            manifest = restored
            post(if (restored == null) UpdateState(action = UpdateAction.CHECK) else ready(restored))
        }
    }

    private fun restore(): RcManifest? {
        // Removes leftovers such as partial downloads but keeps a promoted APK and its record for
        // the checks below.
        files.cleanup(keepPrepared = true)
        // Both files must exist, because `prepare` writes the record only after promoting the APK;
        // the length is checked before `readText` loads the record.
        if (!files.ready.isFile || !files.record.isFile || files.record.length() > UpdateProtocol.MAX_MANIFEST_SIZE) {
            files.cleanup()
            return null
        }
        val saved = parseRcManifest(files.record.readText())
        // The prepared build is already installed, so it is no longer needed.
        if (fileSha256(env.installedApk) == saved.full.sha256) {
            files.cleanup()
            return null
        }
        return saved
    }

    // Only one listener is held and a new one replaces the old; it is called at once so the UI
    // shows the current state.
    fun attach(callback: (UpdateState) -> Unit) {
        listener = callback
        callback(state)
    }

    fun detach() { listener = null }

    // Worker threads use this so that `state` and listener calls only change on the main looper.
    private fun post(value: UpdateState) { handler.post { set(value) } }

    private fun set(value: UpdateState) {
        state = value
        listener?.invoke(value)
    }

    // `autoInstall` is set after a fresh download and `launchVerified` after re-verification;
    // `continueInstall` acts on each flag.
    private fun ready(rc: RcManifest, autoInstall: Boolean = false, launchVerified: Boolean = false): UpdateState =
        UpdateState(context.getString(R.string.rc_update_available, rc.shortSource), UpdateAction.INSTALL, autoInstall, launchVerified)

    fun check() {
        if (state.action == UpdateAction.BUSY) return
        set(UpdateState(context.getString(R.string.update_checking)))
        env.worker.execute {
            try {
                // Clears any earlier prepared build first, so a failed check never leaves an
                // outdated one installable.
                files.cleanup()
                manifest = null
                val text = try {
                    env.fetchManifest()
                } catch (failure: IOException) {
                    // Network failures are wrapped so `fail` shows the server message; JSON or
                    // `require` failures get the generic error.
                    throw RcServerException(failure)
                }
                val available = parseRcManifest(text)
                if (fileSha256(env.installedApk) == available.full.sha256) {
                    post(UpdateState(context.getString(R.string.rc_update_latest, available.shortSource), UpdateAction.CHECK))
                    return@execute
                }
                prepare(text, available)
                // Set only after `prepare` returns, so `install` never sees a manifest without a
                // promoted file.
                manifest = available
                post(ready(available, autoInstall = true))
            } catch (failure: Exception) {
                runCatching { files.cleanup() }
                fail(failure, if (failure is RcServerException) R.string.update_server_error else R.string.update_error)
            }
        }
    }

    private fun prepare(text: String, available: RcManifest) {
        // Keep at least 64 MiB free beyond the download itself.
        if (env.space() < available.full.size + SPACE_MARGIN) {
            throw UpdateSpaceException()
        }
        val target = File(files.directory, "target.apk.part")
        try {
            env.download(available.full, target) { percent ->
                post(UpdateState(context.getString(R.string.update_download, percent)))
            }
        } catch (failure: IOException) {
            throw RcServerException(failure)
        }
        post(UpdateState(context.getString(R.string.update_verifying)))
        verifyArtifact(target, available.full)
        validateRcIdentity(env.archive(target), env.installed())
        // Opening in append mode leaves the content intact while the file is flushed to disk
        // before the rename.
        FileOutputStream(target, true).use { it.fd.sync() }
        // The ready file appears only after verification and the identity check pass; a failure
        // propagates to `check`, which cleans up.
        if (!target.renameTo(files.ready)) throw IOException("Cannot promote verified RC")
        val record = File(files.directory, "ready.json.part")
        // Written to a `.part` file and renamed, so `restore` sees either a complete record or
        // none.
        FileOutputStream(record).use {
            it.write(text.toByteArray(Charsets.UTF_8))
            it.fd.sync()
        }
        if (!record.renameTo(files.record)) throw IOException("Cannot save prepared RC")
    }

    // From API 26 the per-app install permission applies, so the legacy unknown-sources setting
    // counts as enabled there.
    private fun route() = installRoute(
        Build.VERSION.SDK_INT,
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && context.packageManager.canRequestPackageInstalls(),
        @Suppress("DEPRECATION") Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ||
            Settings.Secure.getInt(context.contentResolver, Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1,
    )

    fun continueInstall(activity: Activity) {
        if (state.action != UpdateAction.INSTALL) return
        if (state.launchVerified) { launch(activity); return }
        // Installs automatically after a download, or after returning from settings once the route
        // no longer needs permission.
        if (state.autoInstall || (preferences.getBoolean("awaitingPermission", false) && route() == InstallRoute.INSTALL)) {
            install(activity)
        }
    }

    fun install(activity: Activity) {
        if (state.action != UpdateAction.INSTALL) return
        // Clears the flags without notifying the listener, so a repeated `continueInstall` cannot
        // start a second install.
        state = state.copy(autoInstall = false, launchVerified = false)
        val route = route()
        if (route != InstallRoute.INSTALL) {
            // Persisted so the next `continueInstall` retries after the user grants permission.
            preferences.edit().putBoolean("awaitingPermission", true).apply()
            val message = if (route == InstallRoute.APP_PERMISSION)
                R.string.update_allow_install else R.string.update_allow_legacy
            set(UpdateState(context.getString(message), UpdateAction.INSTALL))
            AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.update_settings) { _, _ ->
                    try {
                        val intent = if (route == InstallRoute.APP_PERMISSION) {
                            Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:${context.packageName}"),
                            )
                        } else {
                            Intent(Settings.ACTION_SECURITY_SETTINGS)
                        }
                        activity.startActivity(intent)
                    } catch (failure: Exception) {
                        Log.w("AXUpdate", "Install settings unavailable", failure)
                    }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        } else {
            preferences.edit().putBoolean("awaitingPermission", false).apply()
            // Nothing is done if no verified manifest is held, for example while restoring is
            // still running.
            val available = manifest ?: return
            set(UpdateState(context.getString(R.string.update_verifying)))
            env.worker.execute {
                try {
                    // The file is checked again because it may have changed on disk since it was
                    // prepared; any failure deletes it and falls back to a check.
                    requirePrepared(files.ready)
                    verifyArtifact(files.ready, available.full)
                    validateRcIdentity(env.archive(files.ready), env.installed())
                    post(ready(available, launchVerified = true))
                } catch (failure: Exception) {
                    runCatching { files.cleanup() }
                    manifest = null
                    fail(failure)
                }
            }
        }
    }

    private fun launch(activity: Activity) {
        if (!state.launchVerified) return
        // Cleared before starting the installer so a second resume does not launch it again.
        state = state.copy(launchVerified = false)
        try {
            val uri = FileProvider.getUriForFile(context, context.packageName + ".updates", files.ready)
            activity.startActivity(Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the FileProvider URI; the ClipData
                // carries the same URI.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                clipData = ClipData.newRawUri("AX Tools RC", uri)
                putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, false)
            })
        } catch (failure: Exception) {
            Log.w("AXUpdate", "System installer unavailable", failure)
            set(UpdateState(context.getString(R.string.update_error), UpdateAction.INSTALL))
        }
    }

    // A space error overrides the given message; every failure ends with the CHECK action.
    private fun fail(failure: Exception, message: Int = R.string.update_error) {
        Log.w("AXUpdate", "RC update failed", failure)
        post(UpdateState(context.getString(
            if (failure is UpdateSpaceException) R.string.update_space_error else message
        ), UpdateAction.CHECK))
    }
}

private fun rcEnvFor(context: Context): RcEnv {
    val validator = AndroidApkValidator(context)
    return RcEnv(
        files = UpdateFiles(File(context.filesDir, "updates")),
        fetchManifest = UpdateProtocol::fetchRcManifest,
        download = { artifact, target, progress -> UpdateProtocol.download(artifact, target) { progress(it) } },
        installedApk = File(context.applicationInfo.sourceDir),
        installed = validator::installed,
        archive = validator::archive,
        worker = Executors.newSingleThreadExecutor(),
    )
}

fun parseRcManifest(text: String): RcManifest {
    // The byte size, not the character count, is limited before parsing; failed checks throw from
    // `require` or from the JSON getters.
    require(text.toByteArray(Charsets.UTF_8).size <= UpdateProtocol.MAX_MANIFEST_SIZE)
    val json = JSONObject(text)
    require(json.getInt("schema") == 1 && json.getString("packageName") == RC_PACKAGE)
    val source = json.getString("source")
    val size = json.getLong("size")
    val sha = json.getString("sha256")
    require(json.getString("url") == RC_APK_PATH)
    require(source.matches(sourcePattern))
    // For example, a size of 0 is rejected, and so is any size above MAX_APK_SIZE.
    require(size in 1L..MAX_APK_SIZE)
    require(sha.matches(hashPattern))
    return RcManifest(source, UpdateArtifact(RC_APK_PATH, size, sha))
}

fun validateRcIdentity(candidate: ApkIdentity, installed: ApkIdentity) {
    if (candidate.packageName != RC_PACKAGE || installed.packageName != RC_PACKAGE) {
        throw UpdateSecurityException("Package mismatch")
    }
    // An equal versionCode passes and only a lower one fails: installed 5 and candidate 5 passes,
    // while candidate 4 throws.
    if (candidate.versionCode < installed.versionCode) throw UpdateSecurityException("Downgrade")
    // An empty installed signer set is rejected, so an empty candidate set can never match.
    if (installed.signers.isEmpty() || candidate.signers != installed.signers) {
        throw UpdateSecurityException("Installed signer mismatch")
    }
}
