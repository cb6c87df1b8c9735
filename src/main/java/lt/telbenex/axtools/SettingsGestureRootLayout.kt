/*
 * Keeps a vertically centred band of the right edge out of the system gesture area, so an in-app
 * edge swipe can start there. Window insets record the system's right gesture width, and each
 * layout recomputes the excluded band. allowsSettingsGestureStart uses both to filter touch-down
 * positions.
 */
package lt.telbenex.axtools

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.view.WindowInsets
import android.widget.FrameLayout
import kotlin.math.max

internal class SettingsGestureRootLayout(
  context: Context,
  private val edgeWidthPx: Int,
  private val exclusionHeightPx: Int,
) : FrameLayout(context) {
  private val exclusionRect = Rect()
  private var rightSystemGestureInsetPx = 0
  private var settingsGestureEnabled = true

  override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
    rightSystemGestureInsetPx = when {
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ->
        insets.getInsets(WindowInsets.Type.systemGestures()).right
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
        insets.systemGestureInsets.right
      else -> 0
    }
    return super.onApplyWindowInsets(insets)
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)
    updateSystemGestureExclusion()
  }

  fun setSettingsGestureEnabled(enabled: Boolean) {
    if (settingsGestureEnabled == enabled) return
    settingsGestureEnabled = enabled
    updateSystemGestureExclusion()
  }

  /**
   * With no system gesture area on the right, any y may start the gesture; otherwise only a y
   * inside the excluded band may.
   */
  fun allowsSettingsGestureStart(y: Float): Boolean =
    rightSystemGestureInsetPx <= 0 || (y >= exclusionRect.top && y < exclusionRect.bottom)

  private fun updateSystemGestureExclusion() {
    // Until this passes once, exclusionRect stays empty, so with a right inset present no y is
    // allowed.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || width <= 0 || height <= 0) return
    if (!settingsGestureEnabled) {
      systemGestureExclusionRects = emptyList()
      return
    }
    val exclusionHeight = exclusionHeightPx.coerceAtMost(height)
    // The band is centred and clipped to the view: height 2000 and exclusionHeightPx 600 give top
    // 700 and bottom 1300.
    val exclusionTop = (height - exclusionHeight) / 2
    exclusionRect.set(max(0, width - edgeWidthPx), exclusionTop, width, exclusionTop + exclusionHeight)
    // A copy is passed, so later set calls on exclusionRect cannot change the list already handed
    // to the view.
    systemGestureExclusionRects = listOf(Rect(exclusionRect))
  }
}
