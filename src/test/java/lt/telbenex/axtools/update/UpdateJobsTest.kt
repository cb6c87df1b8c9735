/*
 * Robolectric tests that run the update features through the real AxToolsApplication and its
 * screens. Manifests and APKs are served by TestHost's update server. Package archive info and
 * signatures are set on the shadow package manager, because Robolectric cannot collect
 * certificates. The tests cover self-update from the error overlay's button through to the install
 * intent and restart, a lack-of-space error, the update notice strip, and the RC updater's checks.
 */
package lt.telbenex.axtools.update

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.io.File
import java.util.concurrent.Executors
import lt.telbenex.axtools.AxToolsApplication
import lt.telbenex.axtools.R
import lt.telbenex.axtools.TestHost
import lt.telbenex.axtools.TestHost.idleUntil
import lt.telbenex.axtools.UpdateNoticeStrip
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo

/** J11 self-update, J12 update notice strip, J15 RC updater, through the app's own objects. */
@RunWith(RobolectricTestRunner::class)
class UpdateJobsTest {
    private val app = RuntimeEnvironment.getApplication() as AxToolsApplication
    private val pm = shadowOf(app.packageManager)
    private val updates = File(app.filesDir, "updates")
    /**
     * The running APK: patches are built against these bytes and its hash goes into manifests.
     */
    private val installed = File(app.applicationInfo.sourceDir).readBytes()

    /**
     * Gives the PackageInfo one fixed signature through ShadowSigningInfo, so the installed
     * package and a downloaded archive report the same signer.
     */
    private fun signed(info: PackageInfo) = info.apply {
        signingInfo = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature("0a0b"))) }
    }

    /**
     * Serves the manifest at the legacy manifest path, plus any extra path-to-bytes files.
     */
    private fun manifestServer(text: Any, vararg files: Pair<String, ByteArray>) =
        TestHost.updateServer(mapOf("/update/legacy/manifest.json" to "$text".toByteArray(), *files))

    @Test
    fun selfUpdateChecksPreparesAndInstallsFromTheErrorOverlay() {
        val dir = File(app.cacheDir, "apk").apply { File(this, "assets").mkdirs() }
        File(dir, "assets/pad").writeText("x".repeat(8192))
        File(dir, "AndroidManifest.xml").writeText("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" " +
            "package=\"lt.telbenex.axtools\" android:versionCode=\"48\"/>")
        // Builds a real APK with version code 48 using aapt; -0 "" stores every file uncompressed,
        // and aapt and framework-res must exist at these paths for the build to exit 0.
        assertEquals(0, ProcessBuilder("aapt", "package", "-0", "", "-M", "$dir/AndroidManifest.xml", "-A", "$dir/assets",
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "$dir/new.apk").inheritIO().start().waitFor())
        val apk = File(dir, "new.apk").readBytes()
        // Robolectric reads the APK's package and version but cannot collect its certificates.
        val archive = signed(app.packageManager.getPackageArchiveInfo("$dir/new.apk", 0)!!)
        // Registers the archive info for both the partial and the prepared path, so either file
        // reads as version 48 with the shared signature.
        listOf("target.apk.part", "ready.apk").forEach { pm.setPackageArchiveInfo(File(updates, it).path, archive) }
        signed(pm.getInternalMutablePackageInfo(app.packageName))
        // With add 0 the whole new APK is carried as extra data, and the diff block is empty.
        val patch = bsdiff(installed, apk, 0)
        val controller = TestHost.launch()
        val activity = controller.get()
        val button = TestHost.views(activity.window.decorView).filterIsInstance<Button>().single()
        // The status text is the sibling view just before the button in the same parent.
        val status = (button.parent as ViewGroup).let { it.getChildAt(it.indexOfChild(button) - 1) as TextView }
        // Taps the button, then waits until the updater's state satisfies done.
        fun tap(done: (UpdateState) -> Boolean) { button.performClick(); idleUntil { done(app.updater.state) } }
        idleUntil { app.updater.state.action == UpdateAction.CHECK }
        // No server is running yet, so the check ends in the server error.
        tap { it.action == UpdateAction.CHECK }
        assertEquals(app.getString(R.string.update_server_error), status.text)
        val server = manifestServer(manifest(48, apk, Triple(47L, sha(installed), patch)),
            "/ax-tools-legacy.apk" to apk, "/update/legacy/patches/47.patch" to patch)
        try {
            // The check finds 48 against the installed 47 and offers an update named 1.24.0.
            tap { it.action == UpdateAction.UPDATE }
            assertEquals(app.getString(R.string.update_available, "1.24.0"), status.text)
            // Preparing downloads and applies the patch, then stops because installs from this app
            // are not yet allowed.
            tap { it.message == app.getString(R.string.update_allow_install) }
            // Back from the settings screen with the permission granted, the install goes on.
            pm.setCanRequestPackageInstalls(true)
            // Resuming the activity is what makes the install continue now that the permission is
            // granted.
            controller.pause().resume()
            idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
            val install = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.action)
            // The install intent points at ready.apk through a content URI and grants read access
            // to it.
            assertEquals("content://lt.telbenex.axtools.updates/updates/ready.apk", "${install.data}")
            assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } finally {
            server.stop(0)
        }
        // A fresh updater built from the same files finds the prepared release and offers to
        // install it.
        val restarted = NativeUpdater(app, null)
        idleUntil { restarted.state.action != UpdateAction.BUSY }
        assertEquals(UpdateAction.INSTALL, restarted.state.action)
        assertEquals(listOf("ready.apk", "ready.json"), updates.list()!!.sorted())
    }

    @Test
    fun lackOfSpaceIsShownAndLeavesNoFiles() {
        val pool = Executors.newSingleThreadExecutor()
        val updater = NativeUpdater(app, UpdaterEnv(UpdateChannel.LEGACY, UpdateFiles(updates), null, AndroidApkValidator(app),
            UpdateProtocol, { _, _, _, _, _ -> }, File(app.applicationInfo.sourceDir), pool, pool, clock = { 0L }, space = { 1L shl 26 }))
        val server = manifestServer(manifest(48, ByteArray(10)))
        try {
            // check must reach UPDATE, then prepare must fall back to CHECK.
            listOf(updater::check to UpdateAction.UPDATE, updater::prepare to UpdateAction.CHECK).forEach { (step, next) ->
                idleUntil { updater.state.action != UpdateAction.BUSY }
                step()
                idleUntil { updater.state.action == next }
            }
        } finally {
            server.stop(0)
        }
        assertEquals(app.getString(R.string.update_space_error), updater.state.message)
        assertEquals(0, updates.list()!!.size)
    }

    @Test
    fun noticeStripShowsHotspotNoticeSnoozesAndShowsReadyUpdate() {
        // Seeing version 52 makes the hotspot notice show when the activity starts.
        app.updateNotice.seen(52)
        val activity = TestHost.launch().get()
        val strip = TestHost.views(activity.window.decorView).filterIsInstance<UpdateNoticeStrip>().single()
        // The strip's first three children: message text, install button and close button.
        val (message, install, close) = (0..2).map { strip.getChildAt(it) }
        assertEquals(View.VISIBLE, strip.visibility)
        assertEquals(app.getString(R.string.update_notice), (message as TextView).text)
        assertEquals(View.GONE, install.visibility)
        close.performClick()
        assertEquals(View.GONE, strip.visibility)
        // A newly prepared release lifts the snooze; the error overlay is up, so the strip follows.
        app.updateNotice.prepared(PreparedRelease("1.24.0", 48))
        assertEquals(View.VISIBLE, strip.visibility)
        assertEquals(app.getString(R.string.update_ready_notice), message.text)
        assertEquals(View.VISIBLE, install.visibility)
    }

    @Test
    fun rcUpdaterChecksAndRefusesBuildsForAnotherPackage() {
        val rc = app.rcUpdater
        // Each check serves rc.json (plus any extra files), runs one check, and requires that it
        // ends in CHECK with no files left in updates.
        fun check(rcApk: ByteArray, vararg files: Pair<String, ByteArray>): String? {
            val server = TestHost.updateServer(mapOf("/rc/rc.json" to rcJson(rcApk).toByteArray(), *files))
            try {
                idleUntil { rc.state.action != UpdateAction.BUSY }
                rc.check()
                idleUntil { rc.state.action != UpdateAction.BUSY }
            } finally {
                server.stop(0)
            }
            assertEquals(UpdateAction.CHECK, rc.state.action)
            assertEquals(0, updates.list()!!.size)
            return rc.state.message
        }
        // The installed APK's own hash means it is already the latest; the message shows the first
        // seven characters of the source.
        assertEquals(app.getString(R.string.rc_update_latest, "0123456"), check(installed))
        val build = "rc build".toByteArray()
        // A different build with no APK served at its path fails as a server error.
        assertEquals(app.getString(R.string.update_server_error), check(build))
        signed(pm.getInternalMutablePackageInfo(app.packageName))
        pm.setPackageArchiveInfo(File(updates, "target.apk.part").path, signed(PackageInfo().apply { packageName = RC_PACKAGE }))
        // Downloaded and verified, but this install is not the RC package, so the identity check refuses it.
        assertEquals(app.getString(R.string.update_error), check(build, RC_APK_PATH to build))
    }
}
