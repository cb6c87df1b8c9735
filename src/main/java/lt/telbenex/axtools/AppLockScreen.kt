/*
 * A full-screen black overlay that serves as the lock screen and also as the two-step pattern
 * setup; a non-null setup marks setup mode. Patterns drawn on PatternView reach onPattern, which
 * either tries to unlock through the host or feeds PatternSetup and reacts to the step it returns.
 * While in lock mode, each touch-down also tells the host, so the screen brightens again. A
 * successful unlock does not hide the overlay here; only a finished setup calls hide.
 */
package lt.telbenex.axtools

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

class AppLockScreen(
    context: Context,
    private val host: AppLockHost,
    private val vibrate: () -> Unit,
) : FrameLayout(context) {
    /**
     * Non-null only during setup. showLocked and hide discard it, so an unfinished setup starts
     * over next time.
     */
    private var setup: PatternSetup? = null

    private val title = text(TITLE_SP, bold = true)
    private val hint = text(16f, bold = false)
    private val pattern = PatternView(context)

    val isShowing: Boolean get() = visibility == VISIBLE

    val inSetup: Boolean get() = isShowing && setup != null

    init {
        setBackgroundColor(Color.BLACK)
        // ekranas sugeria visus paspaudimus
        isClickable = true
        isFocusable = true
        isFocusableInTouchMode = true
        visibility = GONE

        val pad = dp(24)
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(pad, pad, pad, pad)
            addView(title, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ))
            addView(
                hint,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = dp(8) },
            )
            // Zero height with weight 1 gives the pattern all the vertical space left after the
            // title and hint.
            addView(pattern, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        addView(column, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        ))

        pattern.onPattern = ::onPattern
    }

    fun showLocked() {
        setup = null
        title.text = "\uD83D\uDD12"
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, LOCK_ICON_SP)
        hint.visibility = GONE
        show()
    }

    fun showSetup() {
        setup = PatternSetup()
        title.text = "NUSTATYK RAŠTĄ"
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, TITLE_SP)
        hint.text = "Nubrėžk raštą (bent 4 taškai)"
        hint.visibility = VISIBLE
        show()
    }

    fun hide() {
        setup = null
        pattern.clear()
        visibility = GONE
    }

    private fun show() {
        // Clearing before showing drops any half-drawn or error pattern left from the previous
        // time it was shown.
        pattern.clear()
        visibility = VISIBLE
    }

    // prisilietimas prie uzrakinto ekrano ji vel pasviesina
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Only ACTION_DOWN counts, so one gesture refreshes once. The event is still passed on, so
        // PatternView receives it.
        if (setup == null && event.actionMasked == MotionEvent.ACTION_DOWN) {
            host.touchOnLock()
        }
        return super.dispatchTouchEvent(event)
    }

    private fun onPattern(dots: List<Int>) {
        val current = setup
        if (current == null) {
            // neteisingas rastas - vibracija ir klaidos blyksnis
            if (!host.attempt(dots)) {
                vibrate()
                pattern.flashError()
            }
            return
        }
        // TooShort and Mismatch keep the user in setup. Done saves the pattern, which arms the
        // lock when it is enabled and asks the view for brightness access.
        when (val step = current.offer(dots)) {
            SetupStep.TooShort -> {
                hint.text = "Per mažai taškų"
                pattern.flashError()
            }
            SetupStep.Confirm -> hint.text = "Nubrėžk dar kartą"
            SetupStep.Mismatch -> {
                hint.text = "Nesutapo, bandyk iš naujo"
                pattern.flashError()
            }
            is SetupStep.Done -> {
                host.savePattern(step.dots)
                Toast.makeText(context, "Raštas išsaugotas", Toast.LENGTH_SHORT).show()
                hide()
            }
        }
    }

    private fun text(sp: Float, bold: Boolean) = TextView(context).apply {
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        gravity = Gravity.CENTER
        if (bold) setTypeface(Typeface.DEFAULT_BOLD)
    }

    /**
     * Converts dp to pixels by truncating; for example, 24 dp at density 2.75 gives 66 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private companion object {
        const val LOCK_ICON_SP = 40f
        const val TITLE_SP = 22f
    }
}
