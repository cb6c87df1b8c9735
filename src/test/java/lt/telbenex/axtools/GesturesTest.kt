/*
 * Pins which touch paths the right-edge swipe detector accepts. It also pins how the settings
 * gesture root reserves an exclusion band on the right edge once the system claims that edge for
 * gestures.
 */
package lt.telbenex.axtools

import android.graphics.Insets
import android.graphics.Rect
import android.view.WindowInsets
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Rules behind J4's edge swipe. */
@RunWith(RobolectricTestRunner::class)
class GesturesTest {
    @Test
    fun rightEdgeSwipe() {
        // Builds a detector and puts it down at x0 (y 500). It moves through every point but the
        // last and lifts at the last one. A second up must then return false.
        fun swipe(x0: Float, vararg path: Pair<Float, Float>, width: Float = 1080f, ratio: Float = 1.5f) =
            RightEdgeSwipeGestureDetector(24f, 72f, 48f, 8f, ratio).run {
                onDown(x0, 500f, width)
                path.dropLast(1).forEach { onMove(it.first, it.second) }
                path.last().let { onUp(it.first, it.second) } && !onUp(900f, 500f) // an up ends tracking
            }
        // Accepted: a start 20 px in from the edge, 80 px of leftward travel and 10 px of drift.
        assertTrue(swipe(1060f, 1000f to 505f, 980f to 510f))
        assertFalse(swipe(1050f, 900f to 500f))
        assertFalse(swipe(1060f, 900f to 500f, width = 0f))
        assertFalse(swipe(1060f, 990f to 500f))
        // A travel of 80 with 45 of drift fails once the last parameter is raised to 2.
        assertFalse(swipe(1080f, 1000f to 545f, ratio = 2f))
        // A first move that heads right, or drifts more than it travels, ends tracking even though
        // the final up lies far left.
        assertFalse(swipe(1060f, 1069f to 500f, 900f to 500f))
        assertFalse(swipe(1060f, 1040f to 560f, 900f to 500f))
        assertFalse(swipe(1060f, 1055f to 520f, 900f to 500f))
        // cancel() drops tracking, so the next up does not count.
        RightEdgeSwipeGestureDetector(24f, 72f, 48f, 8f, 1.5f).run {
            onDown(1080f, 500f, 1080f)
            cancel()
            assertFalse(onUp(900f, 500f))
        }
    }

    @Test
    fun gestureStartsOnlyInTheExcludedBandWhenTheSystemClaimsTheEdge() {
        val root = SettingsGestureRootLayout(RuntimeEnvironment.getApplication(), 24, 200)
        root.layout(0, 0, 320, 1000)
        // With no system gesture inset, a start at any y is allowed.
        assertTrue(root.allowsSettingsGestureStart(10f))
        root.dispatchApplyWindowInsets(WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemGestures(), Insets.of(0, 0, 30, 0)).build())
        // The band is 24 px wide at the right edge and 200 px tall, centred on the 1000 px height,
        // matching the constructor's 24 and 200.
        assertEquals(listOf(Rect(296, 400, 320, 600)), root.systemGestureExclusionRects)
        // Only y inside the band may start the gesture; 600, the band's bottom, is already
        // outside.
        assertEquals(listOf(false, true, false), listOf(10f, 400f, 600f).map(root::allowsSettingsGestureStart))
        root.setSettingsGestureEnabled(false)
        // Disabling the gesture also clears the exclusion rects.
        assertEquals(emptyList<Rect>(), root.systemGestureExclusionRects)
    }
}
