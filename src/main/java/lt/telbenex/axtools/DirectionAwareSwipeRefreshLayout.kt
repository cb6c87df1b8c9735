/*
 * Records where each gesture starts, then on each move checks whether it has turned horizontal.
 * Once it has, interception is declined until the gesture ends. Other events get the standard
 * refresh handling. A down event clears the flag, and an up or cancel clears it after the parent
 * sees the event.
 */
package lt.telbenex.axtools

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlin.math.abs

/**
 * Pull-to-refresh that lets a horizontal swipe through to its child instead
 * of intercepting it.
 */
internal class DirectionAwareSwipeRefreshLayout(context: Context) : SwipeRefreshLayout(context) {

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var horizontalGesture = false

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                horizontalGesture = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = abs(event.x - downX)
                val dy = abs(event.y - downY)
                // Once set, the flag stays set even if vertical travel later grows; with a slop of
                // 16, dx 20 and dy 5 sets it.
                if (!horizontalGesture && dx > touchSlop && dx > dy) horizontalGesture = true
                if (horizontalGesture) return false
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // The end event still reaches the parent before the flag is cleared for the next
                // gesture.
                val handled = super.onInterceptTouchEvent(event)
                horizontalGesture = false
                return handled
            }
        }
        return super.onInterceptTouchEvent(event)
    }
}
