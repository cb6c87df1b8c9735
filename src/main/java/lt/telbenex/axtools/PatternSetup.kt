package lt.telbenex.axtools

/**
 * Drives the two-step "draw the same pattern twice" setup: the first draw sets
 * the candidate and asks for confirmation, the second is compared against it.
 */
internal class PatternSetup {
    private var first: List<Int>? = null

    /** Offer a drawn pattern to the setup flow. */
    fun offer(dots: List<Int>): SetupStep {
        val candidate = first
        if (candidate == null) {
            // A short first draw is not stored, so the next draw is still treated as a first draw.
            if (dots.size < MIN_PATTERN_DOTS) return SetupStep.TooShort
            first = dots
            return SetupStep.Confirm
        }
        // Cleared on both outcomes; after Done or Mismatch the next offer starts a fresh setup.
        first = null
        return if (dots == candidate) SetupStep.Done(dots) else SetupStep.Mismatch
    }
}

internal sealed interface SetupStep {
    /** A path too short to set — retry without changing state. */
    data object TooShort : SetupStep

    /** Candidate accepted; ask the user to draw it again to confirm. */
    data object Confirm : SetupStep

    /** The confirmed path differed from the candidate; restart from the first draw. */
    data object Mismatch : SetupStep

    /** The two draws matched. */
    data class Done(val dots: List<Int>) : SetupStep
}
