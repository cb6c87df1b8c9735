/*
 * Drives the app lock end to end through the launched activity under Robolectric. Settings
 * messages enable the lock and open pattern setup, the pattern is drawn twice, and the main
 * looper's clock is advanced to reach the idle lock. Touches land on the centres of the pad's 3 by
 * 3 dots, and keys go as down-up pairs whose down result says whether the activity consumed the
 * key.
 */
package lt.telbenex.axtools

import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import android.view.KeyEvent
import android.view.MotionEvent
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J9: pattern setup through settings, idle lock, wrong and right pattern, lock key. */
@RunWith(RobolectricTestRunner::class)
class AppLockJobTest {
    @Test
    fun idleLocksAndOnlyTheRightPatternUnlocks() {
        val activity = TestHost.launch().get()
        val app = activity.application as AxToolsApplication
        val screen = TestHost.views(activity.window.decorView).filterIsInstance<AppLockScreen>().single()
        val pad = TestHost.views(screen).filterIsInstance<PatternView>().single()
        fun draw(vararg dots: Int) {
            val at = IntArray(2).also(pad::getLocationInWindow)
            // The grid is the largest square that fits the pad, centred in it; dot d sits at
            // column d % 3 and row d / 3, so dot 7 is the bottom row's middle cell.
            val cell = minOf(pad.width, pad.height) / 3f
            fun touch(action: Int, d: Int) = activity.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
                at[0] + (pad.width - 3 * cell) / 2 + cell * (d % 3 + .5f), at[1] + (pad.height - 3 * cell) / 2 + cell * (d / 3 + .5f), 0))
            touch(MotionEvent.ACTION_DOWN, dots[0])
            dots.forEach { touch(MotionEvent.ACTION_MOVE, it) }
            touch(MotionEvent.ACTION_UP, dots.last())
        }
        fun key(code: Int) = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            .also { activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code)) }
        val port = TestHost.settingsPort(app)!!
        port.deliver(JSONObject().put("type", "app-lock").put("enabled", true))
        port.deliver(JSONObject().put("type", "app-lock-set-pattern"))
        assertTrue(screen.inSetup)
        shadowOf(Looper.getMainLooper()).idle()
        draw(0, 3, 6, 7)
        draw(0, 3, 6, 7)
        assertFalse(screen.isShowing)
        // While unlocked, an ordinary key is not consumed.
        assertFalse(key(KeyEvent.KEYCODE_A))

        // Five minutes of idle looper time with no input locks the screen, outside setup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        assertTrue(screen.isShowing && !screen.inSetup)
        assertTrue(key(KeyEvent.KEYCODE_A))
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        // A pattern other than the saved one vibrates and keeps the screen showing.
        draw(0, 1, 2, 5)
        assertTrue(vibrator.isVibrating && screen.isShowing)
        draw(0, 3, 6, 7)
        assertFalse(screen.isShowing)

        // Key code 104 is consumed and brings the lock screen back.
        assertTrue(key(104))
        assertTrue(screen.isShowing)
    }
}
