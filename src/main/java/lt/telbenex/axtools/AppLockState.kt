/*
 * A snapshot of the lock; equality lets the host skip identical renders.
 */
package lt.telbenex.axtools

data class AppLockState(
    val armed: Boolean,
    val locked: Boolean,
    val dim: Boolean,
    val keepScreenOn: Boolean,
)
