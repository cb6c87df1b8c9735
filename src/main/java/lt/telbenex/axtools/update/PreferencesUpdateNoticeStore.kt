/*
 * Persists UpdateNotice's state in one private preferences file: a long under newest, a prepared
 * release split over two keys, and a long under closed. Missing longs read as 0, and every write
 * uses apply, which returns before the disk write finishes.
 */
package lt.telbenex.axtools.update

import android.content.Context

/** Keeps [UpdateNotice]'s state in SharedPreferences. */
internal class PreferencesUpdateNoticeStore(context: Context) : UpdateNotice.Store {
    private val preferences = context.getSharedPreferences("update-notice", Context.MODE_PRIVATE)

    override fun load(): Long = preferences.getLong("newest", 0L)

    override fun save(versionCode: Long) {
        preferences.edit().putLong("newest", versionCode).apply()
    }

    override fun loadPrepared(): PreparedRelease? {
        val name = preferences.getString("preparedName", null) ?: return null
        val code = preferences.getLong("preparedCode", 0L)
        // A stored name with no code, or a code of 0 or less, reads as no prepared release.
        return if (code > 0L) PreparedRelease(name, code) else null
    }

    override fun savePrepared(release: PreparedRelease?) {
        val editor = preferences.edit()
        // Null removes both keys, so loadPrepared then returns null.
        if (release == null) {
            editor.remove("preparedName").remove("preparedCode")
        } else {
            editor.putString("preparedName", release.versionName)
                .putLong("preparedCode", release.versionCode)
        }
        editor.apply()
    }

    override fun loadClosed(): Long = preferences.getLong("closed", 0L)

    override fun saveClosed(versionCode: Long) {
        preferences.edit().putLong("closed", versionCode).apply()
    }
}
