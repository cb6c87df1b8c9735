package lt.telbenex.axtools.update

import java.io.File
import java.util.concurrent.Executor

/** The dependencies the RC updater works with. */
class RcEnv(
    val files: UpdateFiles,
    val fetchManifest: () -> String,
    val download: (UpdateArtifact, File, (Int) -> Unit) -> Unit,
    val installedApk: File,
    val installed: () -> ApkIdentity,
    val archive: (File) -> ApkIdentity,
    val worker: Executor,
    val space: () -> Long = { files.directory.usableSpace },
)
