package lt.telbenex.axtools.update

import java.io.File

/**
 * validate returns nothing, so rejection cannot come back as a return value.
 */
interface UpdateValidator {
    /** The identity of the installed build. */
    fun installed(): ApkIdentity

    /** Validate an APK against the manifest before install. */
    fun validate(file: File, manifest: UpdateManifest)
}
