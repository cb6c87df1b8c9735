package lt.telbenex.axtools

/**
 * An in-flight choice prompt. It is answered at most once:
 * [confirm] delivers the chosen ids, [cancel] dismisses the prompt.
 */
internal class ChoicePromptRequest(
    val token: Any,
    val title: String?,
    val rows: List<ChoiceRow>,
    val multiple: Boolean,
    val onConfirm: (List<String>) -> Unit,
    val onCancel: () -> Unit,
) {
    private var answered = false

    internal fun confirm(ids: List<String>) {
        if (answered) return
        // Set before invoking the callback, so a confirm or cancel made from inside it is already
        // ignored.
        answered = true
        onConfirm(ids)
    }

    internal fun cancel() {
        if (answered) return
        answered = true
        onCancel()
    }
}
