/*
 * Shows one choice prompt at a time as an AlertDialog: a single-choice list confirms on tap, a
 * multiple-choice list confirms through OK. The presenter keeps the pending request, its dialog
 * and a deferred list setup; show first cancels any earlier prompt. While held, the dialog is
 * hidden and answers are ignored. dismissDialog detaches the dismiss listener before dismissing,
 * so close ends a prompt without cancelling it, while cancelActive cancels explicitly.
 */
package lt.telbenex.axtools

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView

internal class ChoicePromptPresenter(
    private val activity: Activity,
    private val canAnswer: () -> Boolean = { true },
) {
    // Set while a prompt is pending; its token is compared by identity.
    private var request: ChoicePromptRequest? = null
    private var dialog: AlertDialog? = null
    private var afterFirstShow: (() -> Unit)? = null
    // When true, show builds the dialog but does not display it until setHeld(false).
    private var held = false

    val activeToken: Any?
        get() = request?.token

    fun show(request: ChoicePromptRequest) {
        cancelActive()
        // The same array is read by the OK handler and toggled by the item click listener, so OK
        // confirms what the user ticked.
        val checked = checkedChoiceFlags(request.rows)
        val builder = AlertDialog.Builder(activity)
        request.title?.takeIf(String::isNotBlank)?.let(builder::setTitle)
        val adapter = rowAdapter(
            request.rows,
            if (request.multiple) android.R.layout.simple_list_item_multiple_choice
            else android.R.layout.simple_list_item_single_choice,
        )
        if (request.multiple) {
            // No adapter listener here; clicks are handled by prepareMultipleChoiceList.
            builder.setAdapter(adapter, null)
            builder.setPositiveButton(android.R.string.ok) { _, _ ->
                if (answerable()) request.confirm(selectedChoiceIds(request.rows, checked))
            }
            builder.setNegativeButton(android.R.string.cancel) { _, _ -> request.cancel() }
        } else {
            builder.setSingleChoiceItems(adapter, checkedChoiceIndex(request.rows)) { dialog, which ->
                val row = request.rows.getOrNull(which)
                // Taps on unselectable rows or while unanswerable leave the dialog open with
                // nothing confirmed.
                if (row?.selectable == true && row.id != null && answerable()) {
                    request.confirm(listOf(row.id))
                    dialog.dismiss()
                }
            }
            builder.setNegativeButton(android.R.string.cancel) { _, _ -> request.cancel() }
        }
        builder.setOnCancelListener { request.cancel() }
        builder.setOnDismissListener {
            // The identity check keeps a late dismiss of an older dialog from clearing a newer
            // request; cancel still runs after any dismiss, including one following confirm.
            if (this.request === request) {
                this.request = null
                dialog = null
            }
            request.cancel()
        }
        val shown = builder.create()
        this.request = request
        dialog = shown
        // The list view only exists after the dialog has been shown once.
        afterFirstShow = if (request.multiple) {
            { shown.listView.prepareMultipleChoiceList(request.rows, checked) }
        } else null
        if (!held) reveal()
    }

    fun setHeld(held: Boolean) {
        if (this.held == held) return
        this.held = held
        // hide keeps the dialog and request, so reveal can show the same dialog again; the
        // deferred setup runs only on its first show.
        if (held) dialog?.hide() else reveal()
    }

    private fun answerable() = !held && canAnswer()

    private fun reveal() {
        val shown = dialog ?: return
        shown.show()
        afterFirstShow?.invoke()
        afterFirstShow = null
    }

    fun close(token: Any?) {
        // A null token closes whatever prompt is active; otherwise only a matching one closes.
        if (token == null || request?.token === token) dismissDialog()
    }

    fun cancelActive() {
        val current = request
        dismissDialog()
        current?.cancel()
    }

    private fun dismissDialog() {
        val shown = dialog
        request = null
        dialog = null
        afterFirstShow = null
        // Without detaching, the dismiss listener would cancel the request as well.
        shown?.setOnDismissListener(null)
        shown?.dismiss()
    }

    private fun ListView.prepareMultipleChoiceList(rows: List<ChoiceRow>, checked: BooleanArray) {
        choiceMode = ListView.CHOICE_MODE_MULTIPLE
        // Expects checked to have one entry per row.
        repeat(rows.size) { index -> setItemChecked(index, checked[index]) }
        setOnItemClickListener { _, _, position, _ ->
            if (rows.getOrNull(position)?.selectable == true) {
                checked[position] = !checked[position]
                setItemChecked(position, checked[position])
            } else {
                // The list toggles the check itself on click, so unselectable rows are reset to
                // unchecked.
                setItemChecked(position, false)
            }
        }
    }

    private fun rowAdapter(rows: List<ChoiceRow>, layout: Int) =
        object : ArrayAdapter<String>(activity, layout, rows.map(ChoiceRow::label)) {
            override fun areAllItemsEnabled() = rows.all(ChoiceRow::selectable)
            override fun isEnabled(position: Int) = rows.getOrNull(position)?.selectable == true
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                view.isEnabled = isEnabled(position)
                // Disabled rows are drawn at half opacity.
                view.alpha = if (view.isEnabled) 1f else 0.5f
                return view
            }
        }
}
