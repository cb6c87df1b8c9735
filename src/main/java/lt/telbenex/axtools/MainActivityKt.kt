package lt.telbenex.axtools

private const val SETTINGS_EDGE_WIDTH_DP = 24
private const val SETTINGS_SWIPE_DISTANCE_DP = 72
private const val SETTINGS_MAX_VERTICAL_DRIFT_DP = 48
/**
 * A unitless ratio, unlike the dp constants beside it.
 */
private const val SETTINGS_HORIZONTAL_DOMINANCE = 1.5f
private const val SETTINGS_GESTURE_EXCLUSION_HEIGHT_DP = 200

/** Screen brightness while locked. */
private const val LOCKED_BRIGHTNESS = 0.01f

/** Height of the page-load progress bar. */
private const val PROGRESS_BAR_HEIGHT_DP = 5

/** Delay before hiding the progress bar after loading finishes. */
private const val PROGRESS_HIDE_DELAY_MS = 100L
