package lt.telbenex.axtools

/**
 * Flatten the option tree into dialog rows. Groups become indented,
 * unselectable header rows; dividers become rules.
 */
fun flattenChoices(options: List<ChoiceOption>, depth: Int = 0): List<ChoiceRow> {
    val rows = mutableListOf<ChoiceRow>()
    // Depth 2 gives an eight-space prefix, applied to separators, headers and leaves alike.
    val indent = GROUP_INDENT.repeat(depth)
    for (option in options) {
        if (option.separator) {
            rows += ChoiceRow(id = null, label = "$indent$SEPARATOR_LABEL", selectable = false, checked = false)
            continue
        }
        // A blank label falls back to the id, then to an empty string.
        val label = option.label?.takeIf { it.isNotBlank() } ?: option.id ?: ""
        // Leaves that are disabled or have no id are shown but never selectable or checked,
        // whatever their selected flag.
        when {
            // An option with children becomes a header even if it has an id or is selected.
            option.items.isNotEmpty() -> {
                rows += ChoiceRow(id = null, label = "$indent$label", selectable = false, checked = false)
                // Children follow their header directly, one indent level deeper.
                rows += flattenChoices(option.items, depth + 1)
            }
            else -> rows += ChoiceRow(
                id = option.id,
                label = "$indent$label",
                selectable = !option.disabled && option.id != null,
                checked = !option.disabled && option.id != null && option.selected,
            )
        }
    }
    return rows
}

/** The checked row for a single-select dialog, or -1 when none is checked. */
fun checkedChoiceIndex(rows: List<ChoiceRow>): Int =
    rows.indexOfFirst { it.checked }

/** Checked flags for multi-choice lists. */
fun checkedChoiceFlags(rows: List<ChoiceRow>): BooleanArray =
    BooleanArray(rows.size) { rows[it].checked }

/**
 * Ids of the selectable rows currently checked in a multi-choice dialog,
 * in row order.
 */
fun selectedChoiceIds(rows: List<ChoiceRow>, checked: BooleanArray): List<String> =
    rows.mapIndexedNotNull { index, row ->
        if (row.selectable && index in checked.indices && checked[index]) row.id else null
    }

private const val SEPARATOR_LABEL = "──────────"
private const val GROUP_INDENT = "    "
