/*
 * A horizontal update bar with a message, an install button and a close button, driven by an
 * UpdateNotice. sync is where notice.mode() reaches the views: gone when hidden, the ready text
 * and install button when ready, the plain text otherwise. start hooks the strip's listener onto
 * the notice and syncs, and stop unhooks it.
 */
package lt.telbenex.axtools

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import lt.telbenex.axtools.update.NoticeMode
import lt.telbenex.axtools.update.UpdateNotice

private const val BORDER_COLOR = 0xFF0B5394.toInt()
private const val FILL_COLOR = 0xFFD9ECFF.toInt()

internal class UpdateNoticeStrip(
  context: Context,
  private val notice: UpdateNotice,
  /** Called when the install button is tapped while an update is ready. */
  private val onInstall: () -> Unit,
  private val axCovered: () -> Boolean,
) : LinearLayout(context) {
  private val message = TextView(context).apply {
    setTextColor(Color.BLACK)
    setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
    typeface = Typeface.DEFAULT_BOLD
    setPadding(dp(12), dp(8), dp(4), dp(8))
  }

  private val install = TextView(context).apply {
    setText(R.string.update_ready_install)
    setTextColor(Color.BLACK)
    setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
    typeface = Typeface.DEFAULT_BOLD
    gravity = Gravity.CENTER
    setPadding(dp(12), dp(8), dp(12), dp(8))
    setOnClickListener {
      // Following the tap lets the listener sync the strip once the notice leaves the ready state.
      if (notice.mode() != NoticeMode.READY) {
        sync()
      } else {
        followTap = true
        onInstall()
      }
    }
    isFocusable = false
    isFocusableInTouchMode = false
  }

  private val close = TextView(context).apply {
    text = "\u00d7"
    setTextColor(Color.BLACK)
    setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
    gravity = Gravity.CENTER
    contentDescription = context.getString(R.string.update_notice_close)
    // Dismissal goes through the notice, and the strip then re-reads the mode rather than hiding
    // itself.
    setOnClickListener {
      notice.dismiss()
      sync()
    }
    isFocusable = false
    isFocusableInTouchMode = false
  }

  // Runs on notice changes. After an install tap it resyncs once the mode leaves READY and clears
  // followTap; otherwise it resyncs only while axCovered returns true.
  private val listener: () -> Unit = {
    if (followTap && notice.mode() != NoticeMode.READY) {
      followTap = false
      sync()
    } else if (axCovered()) {
      sync()
    }
  }

  // Set only by an install tap while ready; start and stop reset it, so a tap from an earlier
  // session cannot cause a resync.
  private var followTap = false

  init {
    orientation = HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
    visibility = View.GONE
    minimumHeight = dp(48)
    // The border layer fills the strip and the fill is inset 2 dp from the bottom, leaving a 2 dp
    // line along the lower edge.
    background = LayerDrawable(
      arrayOf<Drawable>(
        ColorDrawable(BORDER_COLOR),
        ColorDrawable(FILL_COLOR),
      )
    ).apply { setLayerInset(1, 0, 0, 0, dp(2)) }
    descendantFocusability = FOCUS_BLOCK_DESCENDANTS
    isFocusable = false
    // The message takes the leftover width by weight; install and the 48 dp close button span the
    // strip's full height.
    addView(message, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    addView(install, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
    addView(close, LayoutParams(dp(48), LayoutParams.MATCH_PARENT))
  }

  fun start() {
    followTap = false
    notice.listener = listener
    sync()
  }

  fun stop() {
    followTap = false
    // Only our own listener is removed; one set elsewhere stays.
    if (notice.listener === listener) notice.listener = null
  }

  fun covered() {
    sync()
  }

  private fun sync() {
    val mode = notice.mode()
    visibility = if (mode == NoticeMode.HIDDEN) View.GONE else View.VISIBLE
    message.setText(if (mode == NoticeMode.READY) R.string.update_ready_notice else R.string.update_notice)
    install.visibility = if (mode == NoticeMode.READY) View.VISIBLE else View.GONE
  }

  // Rounds to the nearest pixel: 12 dp at density 2.625 is 31.5, plus 0.5 gives 32.
  private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()
}
