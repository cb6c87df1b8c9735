/*
 * Provides manifest builders with real SHA-256 values, used by the other update tests as well. It
 * tests that UpdateProtocol.parse accepts a good legacy manifest and refuses each single-rule
 * break. It also covers patch choice and newer-version checks, identity checks for normal and RC
 * installs, the RC manifest parser, and install-route choice.
 */
package lt.telbenex.axtools.update

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test

/**
 * Lowercase hex digest; the manifest rules expect an uppercase one to be refused.
 */
internal fun sha(bytes: ByteArray) =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

private fun artifact(url: String, bytes: ByteArray) =
    JSONObject().put("url", url).put("size", bytes.size).put("sha256", sha(bytes))

/** A legacy-channel manifest for [code] with [full] and one bsdiff40 patch per (from code, from sha, patch). */
internal fun manifest(code: Long, full: ByteArray, vararg patches: Triple<Long, String, ByteArray>): JSONObject =
    JSONObject().put("schema", 1).put("channel", "legacy").put("packageName", "lt.telbenex.axtools")
        .put("latestVersionName", "1.24.0").put("latestVersionCode", code).put("full", artifact("/ax-tools-legacy.apk", full))
        .put("patches", JSONArray(patches.map { (from, fromSha, bytes) ->
            artifact("/update/legacy/patches/$from.patch", bytes).put("format", "bsdiff40").put("fromVersionCode", from)
                .put("fromSha256", fromSha).put("toVersionCode", code).put("toSha256", sha(full))
        }))

/**
 * change runs after all fields are set, so a test can overwrite or add any field.
 */
internal fun rcJson(apk: ByteArray, change: JSONObject.() -> Unit = {}) = JSONObject().put("schema", 1)
    .put("packageName", RC_PACKAGE).put("source", "0123456789abcdef0123456789abcdef01234567").put("url", RC_APK_PATH)
    .put("size", apk.size).put("sha256", sha(apk)).apply(change).toString()

/** Manifest parsing, patch choice, identity checks and install routes. */
class UpdateProtocolTest {
    private val full = ByteArray(100)
    private val a = sha("a".toByteArray())
    private val b = sha("b".toByteArray())
    // The 47 patch (10 bytes) is smaller than the 100-byte full APK, and the 46 patch is the same
    // size as it.
    private fun base() = manifest(48, full, Triple(47L, a, ByteArray(10)), Triple(46L, b, ByteArray(100)))
    private fun parse(json: JSONObject) = UpdateProtocol.parse(json.toString(), UpdateChannel.LEGACY)
    // Each change must throw; the message gives its index in the list.
    private fun refused(vararg changes: () -> Any) = changes.forEachIndexed { i, change ->
        assertTrue("rule $i", runCatching(change).exceptionOrNull() is Exception)
    }

    @Test
    fun manifestIsParsedAndEveryRuleRefusesABadOne() {
        fun JSONObject.patch() = getJSONArray("patches").getJSONObject(0)
        // An extra patch with an unknown format is appended, yet parsing succeeds and lists only
        // the 47 and 46 patches.
        val m = parse(base().apply { getJSONArray("patches").put(JSONObject(patch().toString()).put("format", "x")) })
        assertEquals(UpdateArtifact("/ax-tools-legacy.apk", 100, sha(full)), m.full)
        assertEquals(listOf(47L, 46L), m.patches.map { it.fromVersionCode })
        val art = { o: JSONObject -> o.getJSONObject("full") }
        // Each lambda breaks one rule on a fresh base manifest, covering the schema, channel,
        // package, version fields, URLs (including traversal and the wrong channel or suffix),
        // sizes, hash case, patch version and hash links, and total manifest size.
        refused(*listOf<JSONObject.() -> Unit>(
            { put("schema", 2) }, { put("channel", "modern") }, { put("packageName", RC_PACKAGE) },
            { put("latestVersionName", "1.24") }, { put("latestVersionCode", 29).put("patches", JSONArray()) },
            { art(this).put("url", "/ax-tools-arm64.apk") }, { patch().put("url", "/update/legacy/patches/../47.patch") },
            { art(this).put("size", 0) }, { art(this).put("size", (1L shl 30) + 1) },
            { patch().put("sha256", sha(ByteArray(10)).uppercase()) },
            { patch().put("url", "/update/modern/patches/47.patch") }, { patch().put("url", "/update/legacy/patches/47") },
            { patch().put("fromVersionCode", 48) }, { patch().put("toVersionCode", 49) }, { patch().put("toSha256", a) },
            { patch().put("fromSha256", b) }, { put("pad", "x".repeat(UpdateProtocol.MAX_MANIFEST_SIZE)) },
        ).map { { parse(base().apply(it)) } }.toTypedArray())
        // A patch is used only from the exact installed build, and only when smaller than the full APK.
        assertEquals(47L, m.patchFor(47, a)?.fromVersionCode)
        // A wrong installed hash gives no patch, and the 46 patch is refused for not being smaller
        // than the full APK.
        assertNull(m.patchFor(47, b) ?: m.patchFor(46, a) ?: m.patchFor(46, b))
        assertTrue(m.isNewer(47) && !m.isNewer(48))
    }

    @Test
    fun identityRcManifestAndInstallRouteRules() {
        val installed = ApkIdentity(UPDATE_PACKAGE, 47, setOf(a))
        val next = installed.copy(versionCode = 48)
        validateIdentity(next, installed, 48)
        // Refused: another package, a version other than the expected one, no version increase, a
        // different signer set, and empty signers on both sides.
        refused({ validateIdentity(next.copy(packageName = RC_PACKAGE), installed, 48) },
            { validateIdentity(next, installed, 49) }, { validateIdentity(next, next, 48) },
            { validateIdentity(next.copy(signers = setOf(a, b)), installed, 48) },
            { validateIdentity(next.copy(signers = emptySet()), installed.copy(signers = emptySet()), 48) })
        val rc = ApkIdentity(RC_PACKAGE, 5, setOf(a))
        validateRcIdentity(rc, rc)
        // The RC check refuses a lower version, a non-RC package on either side, a changed signer
        // and empty signers.
        refused({ validateRcIdentity(rc.copy(versionCode = 4), rc) }, { validateRcIdentity(installed, rc) },
            { validateRcIdentity(rc, installed) }, { validateRcIdentity(rc.copy(signers = setOf(b)), rc) },
            { validateRcIdentity(rc.copy(signers = emptySet()), rc.copy(signers = emptySet())) })
        val rcApk = ByteArray(100)
        assertEquals(UpdateArtifact(RC_APK_PATH, 100, sha(rcApk)), parseRcManifest(rcJson(rcApk)).full)
        // Refused: the wrong package or URL, a source that is not 40 lowercase hex characters, a
        // zero size, a short hash, and 256 KiB of padding.
        refused(*listOf<JSONObject.() -> Unit>({ put("schema", 2) }, { put("packageName", UPDATE_PACKAGE) },
            { put("url", "/ax-tools-legacy.apk") }, { put("source", "0123456789ABCDEF0123456789abcdef01234567") },
            { put("source", "0123456") }, { put("size", 0) }, { put("sha256", a.take(63)) }, { put("pad", "x".repeat(1 shl 18)) },
        ).map { { parseRcManifest(rcJson(rcApk, it)) } }.toTypedArray())
        assertEquals(listOf(InstallRoute.INSTALL, InstallRoute.APP_PERMISSION, InstallRoute.INSTALL, InstallRoute.SECURITY_SETTINGS),
            listOf(installRoute(26, true, false), installRoute(35, false, true), installRoute(25, false, true), installRoute(25, true, false)))
    }
}
