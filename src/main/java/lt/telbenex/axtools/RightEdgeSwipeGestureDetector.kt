/*
 * Recognizes a leftward swipe that starts at the right edge. onDown decides whether to track,
 * onMove drops the gesture once it turns rightward or too vertical, and onUp judges the final
 * displacement and always clears tracking.
 */
package lt.telbenex.axtools

import kotlin.math.abs
import kotlin.math.max

internal class RightEdgeSwipeGestureDetector(
  private val edgeWidthPx: Float,
  private val triggerDistancePx: Float,
  private val maxVerticalDriftPx: Float,
  private val directionSlopPx: Float,
  private val horizontalDominanceRatio: Float,
) {
  private var downX = 0f
  private var downY = 0f
  private var tracking = false

  fun onDown(x: Float, y: Float, viewportWidth: Float) {
    downX = x
    downY = y
    // Only a down within the rightmost edgeWidthPx counts: with a 1080 px viewport and a 24 px
    // edge, x from 1056 to 1080 starts tracking.
    tracking = viewportWidth > 0f &&
      x >= max(0f, viewportWidth - edgeWidthPx) &&
      x <= viewportWidth
  }

  fun onMove(x: Float, y: Float) {
    if (!tracking) return
    val leftwardDistance = downX - x
    val verticalDistance = abs(y - downY)
    if (
      leftwardDistance < -directionSlopPx ||
      verticalDistance > maxVerticalDriftPx ||
      (
        verticalDistance > directionSlopPx &&
          verticalDistance > maxOf(leftwardDistance, 0f)
      )
    ) {
      // Once dropped, the gesture stays dropped, and onUp returns false wherever the finger ends.
      tracking = false
    }
  }

  fun onUp(x: Float, y: Float): Boolean {
    if (!tracking) {
      cancel()
      return false
    }
    val leftwardDistance = downX - x
    val verticalDistance = abs(y - downY)
    val recognized = leftwardDistance >= triggerDistancePx &&
      verticalDistance <= maxVerticalDriftPx &&
      leftwardDistance >= verticalDistance * horizontalDominanceRatio
    cancel()
    return recognized
  }

  fun cancel() {
    tracking = false
  }
}
