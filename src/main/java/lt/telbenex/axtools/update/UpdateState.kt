/*
 * Immutable value: an optional message, an action defaulting to BUSY, and two flags.
 */
package lt.telbenex.axtools.update

data class UpdateState(
    val message: String? = "",
    val action: UpdateAction = UpdateAction.BUSY,
    val autoInstall: Boolean = false,
    val launchVerified: Boolean = false
)
