package lt.telbenex.axtools.update

import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

/** The dependencies the updater works with. */
class UpdaterEnv(
    val channel: UpdateChannel,
    val files: UpdateFiles,
    val relay: UpdateRelay?,
    val validator: UpdateValidator,
    val server: UpdateServer,
    val patcher: (old: File, delta: File, out: File,
                  size: Long, progress: (Long) -> Unit) -> Unit,
    val installedApk: File,
    val worker: Executor,       // background worker
    val seeder: ExecutorService, // seeding transfer pool
    val seedTimeoutMs: Long = 90000L,
    val clock: () -> Long,
    val space: () -> Long = { files.directory.usableSpace },
)
