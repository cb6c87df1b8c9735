/*
 * Checks how flattenChoices turns a nested option tree into flat dialog rows and how the index,
 * flag and id helpers read those rows back.
 */
package lt.telbenex.axtools

import org.junit.Assert.*
import org.junit.Test

/** Rules behind J10's dialog rows. */
class ChoicesTest {
    @Test
    fun flattensGroupsSeparatorsAndDisabledRows() {
        val rows = flattenChoices(listOf(
            ChoiceOption("a", " ", selected = true),
            ChoiceOption(null, "G", selected = true, items = listOf(
                ChoiceOption("b", "B", disabled = true, selected = true),
                ChoiceOption(null, "Sub", items = listOf(ChoiceOption("c", "C", selected = true))),
                ChoiceOption(null, null, separator = true),
            )),
            ChoiceOption(null, null),
            ChoiceOption("d", "D"),
        ))
        // Each row is encoded as id|label|flags, with s for selectable and c for checked. A blank
        // label falls back to the id, and each nesting level indents four spaces. Groups and the
        // disabled b are neither selectable nor checked, even when marked selected. A separator
        // becomes a line and an empty entry becomes "null||".
        assertEquals(listOf("a|a|sc", "null|G|", "b|    B|", "null|    Sub|", "c|        C|sc",
            "null|    ──────────|", "null||", "d|D|s"),
            rows.map { "${it.id}|${it.label}|${if (it.selectable) "s" else ""}${if (it.checked) "c" else ""}" })
        assertEquals(0, checkedChoiceIndex(rows))
        // Rows 1 to 3 hold no checked row, so the result is -1.
        assertEquals(-1, checkedChoiceIndex(rows.subList(1, 4)))
        val flags = checkedChoiceFlags(rows)
        assertEquals(listOf(0, 4), flags.indices.filter { flags[it] })
        flags.fill(true)
        // Rows that are not selectable are skipped even when flagged.
        assertEquals(listOf("a", "c", "d"), selectedChoiceIds(rows, flags))
        // A flag array shorter than the rows covers only its own indices.
        assertEquals(listOf("a"), selectedChoiceIds(rows, booleanArrayOf(true)))
    }
}
