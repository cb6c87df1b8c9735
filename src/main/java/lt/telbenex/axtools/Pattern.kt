package lt.telbenex.axtools

/** The fewest dots a setup pattern must connect. */
const val MIN_PATTERN_DOTS = 4
