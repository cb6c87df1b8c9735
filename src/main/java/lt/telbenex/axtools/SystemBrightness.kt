package lt.telbenex.axtools

import android.content.Context
import android.content.res.Resources
import android.provider.Settings

/**
 * Backlight dimming for the lock.
 *
 * Minimum brightness on [apply], the user's level on release — but never over a change made
 * meanwhile. The saved level and mode live in shared preferences, so they survive process death.
 */
internal class SystemBrightness(
  context: Context,
  private val canWrite: () -> Boolean = { Settings.System.canWrite(context) },
  private val minimum: Int = deviceMinimum(),
  private val put: (key: String, value: Int) -> Boolean = { key, value ->
    Settings.System.putInt(context.contentResolver, key, value)
  },
) {

  private val resolver = context.contentResolver
  private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /** Whether the system brightness may be written. */
  val canDim: Boolean
    get() = canWrite()

  /** Dims or restores; a [SecurityException] from the settings provider is swallowed. */
  fun apply(dim: Boolean) {
    try {
      if (dim) {
        dim()
      } else {
        restore()
      }
    } catch (e: SecurityException) {
      // Writing the setting was refused; the brightness stays as it is.
    }
  }

  private fun dim() {
    // A saved level means a dim is already in force, so a second dim never overwrites the user's
    // level with the minimum.
    if (prefs.contains(KEY_LEVEL) || !canWrite()) return

    val level = get(Settings.System.SCREEN_BRIGHTNESS) ?: return
    // A missing level aborts the dim, while a missing mode counts as manual.
    val mode = get(Settings.System.SCREEN_BRIGHTNESS_MODE) ?: Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
    // The ledger is written before a byte of brightness moves — a write that lands has to be one
    // we can take back.
    if (
      !prefs
        .edit()
        .putInt(KEY_LEVEL, level)
        .putInt(KEY_MODE, mode)
        .putInt(KEY_DIMMED_TO, minimum)
        .commit()
    ) {
      return
    }

    // The && short-circuits: a refused switch to manual skips the level write.
    val dimmed =
      (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL || put(
        Settings.System.SCREEN_BRIGHTNESS_MODE,
        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
      )) &&
        put(Settings.System.SCREEN_BRIGHTNESS, minimum)

    // A partial dim is rolled back from the ledger. For example, if the mode was switched but the
    // level refused, the level still equals heldLevel and only the mode is put back.
    if (!dimmed) restore()
  }

  private fun restore() {
    if (!prefs.contains(KEY_LEVEL)) return

    val heldLevel = prefs.getInt(KEY_LEVEL, 0)
    val heldMode = prefs.getInt(KEY_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
    val dimmedTo = prefs.getInt(KEY_DIMMED_TO, minimum)
    val currentLevel = get(Settings.System.SCREEN_BRIGHTNESS)
    val mode = get(Settings.System.SCREEN_BRIGHTNESS_MODE)
    // Null readings fail this check, so an unreadable setting drops the ledger.
    if (
      (currentLevel != dimmedTo && currentLevel != heldLevel) ||
        mode != Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
    ) {
      // It has moved since (or we cannot check) — whoever moved it off the dim won, and the
      // ledger goes with it. Restoring now would undo them.
      prefs.edit().clear().commit()
      return
    }

    // Nothing lands unless the whole write does. A half-written state (level restored, mode not)
    // keeps the ledger, so the next restore tries again.
    if (!canWrite()) return

    if (currentLevel != heldLevel) {
      if (!put(Settings.System.SCREEN_BRIGHTNESS, heldLevel)) return
      // From here only heldLevel counts as ours, and a later return to the minimum is treated as
      // someone else's change.
      prefs.edit().putInt(KEY_DIMMED_TO, heldLevel).commit()
    }
    // A refused mode write keeps the ledger for the next restore.
    if (mode != heldMode && !put(Settings.System.SCREEN_BRIGHTNESS_MODE, heldMode)) return

    prefs.edit().clear().commit()
  }

  private fun get(key: String): Int? =
    Settings.System.getInt(resolver, key, MISSING).takeIf { it != MISSING }

  private companion object {
    const val PREFS = "app-lock-brightness"
    const val KEY_LEVEL = "level"
    const val KEY_MODE = "mode"
    const val KEY_DIMMED_TO = "dimmedTo"
    const val MISSING = Int.MIN_VALUE
    const val MANUAL = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL

    /** The device's minimum brightness setting, or 10 if it cannot be read. */
    fun deviceMinimum(): Int {
      val resources = Resources.getSystem()
      val id =
        resources.getIdentifier("config_screenBrightnessSettingMinimum", "integer", "android")
      // An identifier of 0 means there is no such resource. The result is clamped to 1..255 either
      // way.
      return ((if (id == 0) null else runCatching { resources.getInteger(id) }.getOrNull()) ?: 10)
        .coerceIn(1, 255)
    }
  }
}
