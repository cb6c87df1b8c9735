package lt.telbenex.axtools

private const val SWARM_NATIVE_APP_ID = "ax_tools_swarm"

private const val SETTINGS_NATIVE_APP_ID = "ax_tools_settings"

/**
 * Getter that returns false on every read.
 */
val RC_SELF_UPDATE: Boolean get() = false

private const val LOG_TAG = "AXTools"

/**
 * Fallback for browserRecoveryUri when the failed address is null, blank or starts with about:.
 */
const val START_URL = "http://display-host.example:8003/Execute/Display"

private const val EXTENSION_LOCATION = "resource://android/assets/webextension/"

private const val HAPTIC_MS = 400L

private const val EXTENSION_ID = "ax-tools-userscripts@ax-tools.local"

private const val SETTINGS_MESSAGE_OPEN = "open-settings"

private const val SETTINGS_MESSAGE_CLOSE = "close-settings"

private const val SETTINGS_MESSAGE_VISIBILITY = "settings-visibility"

// tuscias ar about: adresas keiciamas pradiniu
fun browserRecoveryUri(failedUri: String?): String =
    if (!failedUri.isNullOrBlank() && !failedUri.startsWith("about:")) failedUri else START_URL
