package lt.telbenex.axtools.swarm

import android.content.Context
import android.provider.Settings

private const val SYNC_EVERY_MINUTES = 5L
private const val CONNECT_TIMEOUT_MS = 3000
private const val READ_TIMEOUT_MS = 8000
private const val JS_TIMEOUT_MS = 3000L
private const val ANCHOR_SAVE_DELAY_MS = 5000L
private const val TICKET_EVERY_MS = 30000L
/**
 * One entry per retry attempt, waiting 2 s, then 10 s, then 30 s.
 */
internal val RETRY_DELAYS_MS = longArrayOf(2_000, 10_000, 30_000)

private const val LOG_TAG = "AXToolsSwarm"

/**
 * This device's boot counter, or null when it can't be read.
 */
internal fun bootCount(context: Context): String? =
    runCatching { Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT) }
        .getOrNull()?.toString()
