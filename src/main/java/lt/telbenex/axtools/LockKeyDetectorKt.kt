package lt.telbenex.axtools

/**
 * Matches exactly one raw key code; meant as LockKeyDetector's isTarget.
 */
fun isLockKey(code: Int) = code == 104
