/*
 * Persists the swarm anchors' snapshot as one string under a single key in private preferences;
 * load returns null until something is saved.
 */
package lt.telbenex.axtools.swarm

import android.content.Context

/** Keeps the swarm anchors' snapshot in the app's private preferences. */
internal class PreferencesAnchorStore(context: Context) : SwarmAnchors.Store {
    private val preferences = context.getSharedPreferences("swarm-anchors", Context.MODE_PRIVATE)

    override fun load(): String? = preferences.getString(KEY, null)

    /**
     * commit writes synchronously and reports success.
     */
    override fun save(snapshot: String): Boolean = preferences.edit().putString(KEY, snapshot).commit()

    private companion object {
        const val KEY = "snapshot"
    }
}
