/*
 * Callbacks through which the lock host drives whatever screen is attached.
 */
package lt.telbenex.axtools

interface AppLockView {
    fun render(state: AppLockState)
    fun askBrightnessAccess()
    fun openPatternSetup()
}
