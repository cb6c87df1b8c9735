/*
 * Tests the lock's parts one at a time: AppLock timing, PatternSetup and PatternPath rules,
 * PatternView touch handling, AppLockHost persistence, the lock-key and face-down detectors, and
 * SystemBrightness against Robolectric's system settings. Timestamps are passed in directly, so no
 * real time passes and every boundary can be hit to the millisecond. AppLockHost instances built
 * on the same context share one preferences file, so a fresh instance shows what a restart would
 * read.
 */
package lt.telbenex.axtools

import android.os.Handler
import android.os.Looper
import android.provider.Settings.System as Sys
import android.view.KeyEvent
import android.view.MotionEvent
import lt.telbenex.axtools.AppLock.Companion.BRIGHT_MS
import lt.telbenex.axtools.AppLock.Companion.IDLE_MS
import lt.telbenex.axtools.AppLock.Companion.KEEP_ON_MS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** J9 rules: lock timing, pattern rules, the host's saved state, detectors, brightness ledger. */
@RunWith(RobolectricTestRunner::class)
class AppLockRulesTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Test
    fun idleLockBrightWindowAndKeepOnRelease() {
        val events = mutableListOf<String>()
        // The callback collects each event string the lock reports, checked in order at the end.
        val lock = AppLock(0) { events += it }
        lock.configure(true, false, 0)
        lock.tick(IDLE_MS)
        assertFalse(lock.state.locked) // no pattern, no lock
        assertTrue(lock.input(IDLE_MS))
        // With a pattern set and the last input at IDLE_MS, the lock falls due one IDLE_MS later,
        // at 2 * IDLE_MS, and not a millisecond before.
        lock.configure(true, true, IDLE_MS)
        assertEquals(2 * IDLE_MS, lock.nextCheckAt(IDLE_MS))
        lock.tick(2 * IDLE_MS - 1)
        assertFalse(lock.state.locked)
        lock.tick(2 * IDLE_MS)
        // Locking arms, dims and keeps the screen on at once, and input is then refused.
        assertEquals(AppLockState(armed = true, locked = true, dim = true, keepScreenOn = true), lock.state)
        assertFalse(lock.input(2 * IDLE_MS))
        val t = 3 * IDLE_MS
        // A touch on the lock screen at t brightens it until t + BRIGHT_MS and restarts the
        // keep-on period, which now ends at t + KEEP_ON_MS.
        lock.touchOnLock(t)
        assertFalse(lock.state.dim)
        assertEquals(t + BRIGHT_MS, lock.nextCheckAt(t))
        lock.tick(t + BRIGHT_MS)
        assertTrue(lock.state.dim)
        assertEquals(t + KEEP_ON_MS, lock.nextCheckAt(t + BRIGHT_MS))
        lock.tick(t + KEEP_ON_MS - 1)
        assertTrue(lock.state.keepScreenOn) // the touch restarted the hour
        // keepScreenOn is gone after the ticks at and just past t + KEEP_ON_MS; with nothing left
        // to time, nextCheckAt returns null.
        lock.tick(t + KEEP_ON_MS)
        lock.tick(t + KEEP_ON_MS + 1)
        assertFalse(lock.state.keepScreenOn)
        assertNull(lock.nextCheckAt(t + KEEP_ON_MS))
        lock.unlock(t + KEEP_ON_MS)
        // Exactly three events reach the callback over the whole sequence, in this order.
        assertEquals(listOf("lk+", "lk0", "lk-"), events)

        // startLocked begins locked but bright with the screen kept on, so the first check is
        // BRIGHT_MS after 0, when it dims.
        val restored = AppLock(0, startLocked = true) {}
        restored.configure(true, true, 0)
        assertEquals(AppLockState(armed = true, locked = true, dim = false, keepScreenOn = true), restored.state)
        assertEquals(BRIGHT_MS, restored.nextCheckAt(0))
        restored.tick(BRIGHT_MS)
        assertTrue(restored.state.dim)
        // Configuring with the first flag false drops the lock at once.
        restored.configure(false, true, BRIGHT_MS)
        assertFalse(restored.state.locked)
    }

    @Test
    fun setupNeedsFourDotsTwiceAndPathsTakeTheDotBetween() {
        val setup = PatternSetup()
        // Under four dots is too short; a first valid pattern asks for confirmation, a different
        // second one is a Mismatch that restarts setup, so 0, 1, 2, 4 must then be given twice
        // more to reach Done.
        assertEquals(SetupStep.TooShort, setup.offer(listOf(0, 1, 2)))
        assertEquals(SetupStep.Confirm, setup.offer(listOf(0, 1, 2, 5)))
        assertEquals(SetupStep.Mismatch, setup.offer(listOf(0, 1, 2, 4)))
        assertEquals(SetupStep.Confirm, setup.offer(listOf(0, 1, 2, 4)))
        assertEquals(SetupStep.Done(listOf(0, 1, 2, 4)), setup.offer(listOf(0, 1, 2, 4)))
        fun path(vararg d: Int) = PatternPath().apply { d.forEach(::add) }.dots
        // PatternPath inserts an unused dot lying midway on the line: 0 to 2 adds 1, 2 to 6 adds
        // 4; 0 to 5 and 5 to 7 pass no dot, and 1, 0, 2, 1 stays 1, 0, 2 because 1 is already
        // taken.
        assertEquals(listOf(0, 1, 2, 4, 6), path(0, 2, 6))
        assertEquals(listOf(0, 5, 7), path(0, 5, 7))
        assertEquals(listOf(1, 0, 2), path(1, 0, 2, 1))

        // A 300 by 300 pad gives 100-pixel cells with dot centres at 50, 150 and 250.
        val pad = PatternView(ctx).apply { layout(0, 0, 300, 300) }
        val drawn = mutableListOf<List<Int>>()
        pad.onPattern = { drawn += it }
        fun touch(action: Int, x: Float, y: Float) = MotionEvent.obtain(0, 0, action, x, y, 0)
        pad.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100f, 100f))
        pad.onTouchEvent(touch(MotionEvent.ACTION_UP, 100f, 100f)) // between dots: nothing
        pad.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 50f, 50f))
        // The batched point at (200, 50) lies between dots 1 and 2 and adds nothing; the UP at
        // (250, 150) hits dot 5, so the only pattern reported is 0, 1, 5.
        pad.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 150f, 50f).apply { addBatch(0, 200f, 50f, 1f, 1f, 0) })
        pad.onTouchEvent(touch(MotionEvent.ACTION_UP, 250f, 150f))
        assertEquals(listOf(listOf(0, 1, 5)), drawn)
    }

    @Test
    fun hostKeepsPatternAndLockAcrossProcessDeath() {
        val handler = Handler(Looper.getMainLooper())
        var asks = 0
        val host = AppLockHost(ctx, handler, { 0L }) {}
        host.attach(object : AppLockView {
            override fun render(state: AppLockState) {}
            override fun askBrightnessAccess() { asks++ }
            override fun openPatternSetup() {}
        })
        assertThrows(IllegalArgumentException::class.java) { host.savePattern(listOf(0, 1, 2)) }
        host.savePattern(listOf(0, 3, 6, 7))
        host.setEnabled(true)
        // Enabling twice asks for brightness access only once.
        host.setEnabled(true)
        assertEquals(1, asks)
        host.lockNow()
        // A wrong attempt fails and the lock stays, so the next host comes up locked, bright, and
        // unlocks with the right pattern; after that a third host starts unlocked.
        assertFalse(host.attempt(listOf(0, 3, 6)))
        val revived = AppLockHost(ctx, handler, { 0L }) {}
        assertTrue(revived.state.locked && !revived.state.dim)
        assertTrue(revived.attempt(listOf(0, 3, 6, 7)))
        assertFalse(AppLockHost(ctx, handler, { 0L }) {}.state.locked)

        // Dot 9 lies outside the 0 to 8 grid, making the stored pattern invalid even though locked
        // is true.
        ctx.getSharedPreferences("app-lock", 0).edit().putString("pattern", "0,1,2,9").putBoolean("locked", true).commit()
        assertFalse(AppLockHost(ctx, handler, { 0L }) {}.state.locked) // a bad pattern disarms
    }

    @Test
    fun lockKeyAloneAndFaceDownForTwoSeconds() {
        // A fresh down of a lock key fires only while no other key is held; isLockKey decides
        // which codes count.
        val keys = LockKeyDetector(::isLockKey)
        fun key(action: Int, code: Int, repeat: Int = 0) = keys.onKey(KeyEvent(0, 0, action, code, repeat))
        assertTrue(key(KeyEvent.ACTION_DOWN, 104))
        // After reset, a down with repeat count 1 does not fire.
        keys.reset()
        assertFalse(key(KeyEvent.ACTION_DOWN, 104, 1))
        key(KeyEvent.ACTION_UP, 104)
        // With SHIFT held neither 104 nor 103 fires; once every key is up, 104 fires again.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT)
        assertFalse(key(KeyEvent.ACTION_DOWN, 104) || key(KeyEvent.ACTION_DOWN, 103))
        listOf(104, 103, KeyEvent.KEYCODE_SHIFT_LEFT).forEach { key(KeyEvent.ACTION_UP, it) }
        assertTrue(key(KeyEvent.ACTION_DOWN, 104))

        var fired = 0
        // The listener refuses the first fire and accepts the second, so fired counts attempts.
        val faceDown = FaceDownDetector { ++fired >= 2 }
        listOf(-8.5f to 0L, -9.5f to 100L, -8.5f to 1000L, -8.5f to 2000L).forEach { (z, t) -> faceDown.onGravity(z, t) }
        assertEquals(0, fired) // -8.5 does not start the hold but keeps it
        // The hold began with -9.5 at 100, so it completes at 2100, where the refused fire is
        // retried at 2200 and spent by 2300.
        listOf(2100L, 2200L, 2300L).forEach { faceDown.onGravity(-8.5f, it) }
        assertEquals(2, fired) // refused once, retried, then spent
        // -7 at 2400 lifts the device; the 1500 ms gap from 2500 to 4000 restarts the hold at
        // 4000, while the earlier 1000 ms gap did not.
        listOf(-7f to 2400L, -9.5f to 2500L, -9.5f to 4000L, -9.5f to 5000L, -9.5f to 5999L).forEach { (z, t) -> faceDown.onGravity(z, t) }
        assertEquals(2, fired) // lifted, then a gap restarts the hold
        // Exactly 2000 ms after the restart at 4000, one millisecond after 5999 failed to fire.
        faceDown.onGravity(-9.5f, 6000L)
        assertEquals(3, fired)
    }

    @Test
    fun brightnessDimsOnlyWhenAllowedAndRestoresTheUsersLevel() {
        val cr = ctx.contentResolver
        fun level() = Sys.getInt(cr, Sys.SCREEN_BRIGHTNESS)
        Sys.putInt(cr, Sys.SCREEN_BRIGHTNESS, 200)
        Sys.putInt(cr, Sys.SCREEN_BRIGHTNESS_MODE, Sys.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
        var allowed = false
        // The permission check is read on each call; 5 is the level dimming sets.
        val brightness = SystemBrightness(ctx, { allowed }, 5)
        // Without permission, dimming changes nothing.
        brightness.apply(true)
        assertEquals(200, level())
        allowed = true
        // Dimming twice must still remember 200 and automatic mode, not the already-dimmed 5.
        brightness.apply(true)
        brightness.apply(true)
        assertEquals(5 to Sys.SCREEN_BRIGHTNESS_MODE_MANUAL, level() to Sys.getInt(cr, Sys.SCREEN_BRIGHTNESS_MODE))
        allowed = false
        brightness.apply(false)
        assertEquals(5, level()) // refused restore keeps the ledger
        allowed = true
        brightness.apply(false)
        assertEquals(200 to Sys.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, level() to Sys.getInt(cr, Sys.SCREEN_BRIGHTNESS_MODE))
        brightness.apply(true)
        // A change made while dimmed is kept on restore and the remembered level is dropped, so
        // the next dim again sets 5.
        Sys.putInt(cr, Sys.SCREEN_BRIGHTNESS, 120)
        brightness.apply(false)
        assertEquals(120, level()) // the user's later change wins and the ledger goes
        brightness.apply(true)
        assertEquals(5, level())
    }
}
