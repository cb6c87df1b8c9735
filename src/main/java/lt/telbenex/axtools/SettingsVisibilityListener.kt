/*
 * Reports whether settings have just become visible or hidden.
 */
package lt.telbenex.axtools

internal fun interface SettingsVisibilityListener {
  fun onSettingsVisibilityChanged(visible: Boolean)
}
