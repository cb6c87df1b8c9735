package lt.telbenex.axtools

/**
 * Accumulates an Android-style lock pattern. Dots are numbered 0..8
 * row-major, matching the 3x3 grid. Connecting two dots implies any
 * unvisited dot on the straight line between them, so drawing across the
 * center really does take the center.
 */
internal class PatternPath {
    private val taken = mutableListOf<Int>()

    /**
     * Returns a copy, so callers cannot alter the accumulated path.
     */
    val dots: List<Int> get() = taken.toList()

    fun add(dot: Int) {
        require(dot in 0..8)
        if (dot in taken) return
        val last = taken.lastOrNull()
        if (last != null) {
            middleOf(last, dot)?.let { middle -> if (middle !in taken) taken.add(middle) }
        }
        taken.add(dot)
    }

    /** The dot lying exactly between [a] and [b], if there is one. */
    private fun middleOf(a: Int, b: Int): Int? {
        val rowSum = a / 3 + b / 3
        val colSum = a % 3 + b % 3
        // Summed rows and columns both even means a midpoint exists: 0 and 8 give 4, 0 and 1 give
        // none.
        return if (rowSum % 2 == 0 && colSum % 2 == 0) (rowSum / 2) * 3 + colSum / 2 else null
    }
}
