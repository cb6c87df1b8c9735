/*
 * Describes one choice entry, possibly a separator or a group of nested items.
 */
package lt.telbenex.axtools

data class ChoiceOption(
    val id: String?,
    val label: String?,
    val disabled: Boolean = false,
    val selected: Boolean = false,
    val separator: Boolean = false,
    val items: List<ChoiceOption> = emptyList(),
)
