package lt.telbenex.axtools

/** One row of a flattened choice tree. */
data class ChoiceRow(
    /** Null for group headers and separators. */
    val id: String?,
    val label: String,
    /** False for group headers, separators, and disabled or id-less options — none can be chosen. */
    val selectable: Boolean,
    val checked: Boolean,
)
