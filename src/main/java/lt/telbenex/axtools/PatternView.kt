package lt.telbenex.axtools

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot
import kotlin.math.min

/**
 * The unlock grid: a 3×3 field of dots in numpad layout. Draw a pattern: touch a dot and drag
 * across the others.
 *
 * Each completed pattern is reported through [onPattern]. [flashError] shows the current pattern
 * in the error colour until it clears.
 */
class PatternView(context: Context) : View(context) {

  /** Fired on touch-up with the dots of every non-empty path. */
  var onPattern: ((List<Int>) -> Unit)? = null

  /**
   * The cell is a third of the shorter side, and the 3×3 block is centred in the other. On
   * 1080×1920 the cell is 360, gridLeft is 0 and gridTop is (1920 − 1080) / 2 = 420.
   */
  private val cell get() = min(width, height) / 3f
  private val gridLeft get () = (width - cell * 3) / 2
  private val gridTop get () = (height - cell * 3) / 2
  /**
   * Dots are numbered row by row. The column is dot % 3 and the row is dot / 3, so dot 5 sits in
   * column 2, row 1.
   */
  private fun centreX(dot: Int) = gridLeft + cell * (dot % 3 + 0.5f)
  private fun centreY(dot: Int) = gridTop + cell * (dot / 3 + 0.5f)

  /**
   * Hit circles have a radius of 0.3 of a cell and centres one cell apart, so they never overlap
   * and at most one dot matches.
   */
  private fun dotAt(x: Float, y: Float): Int? = (0..8).firstOrNull { dot ->
    hypot(x - centreX(dot), y - centreY(dot)) <= cell * HIT_RADIUS
  }

  private var path = PatternPath()
  private var finger: Pair<Float, Float>? = null
  private var error = false

  private val clearError = Runnable {
    error = false
    path = PatternPath()
    invalidate()
  }

  /** The wrong pattern, shown before it fades. */
  fun flashError() {
    error = true
    removeCallbacks(clearError)
    postDelayed(clearError, ERROR_MS)
    invalidate()
  }

  fun clear() {
    removeCallbacks(clearError)
    error = false
    path = PatternPath()
    finger = null
    invalidate()
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        // A new touch drops any pending error clear, so a pattern drawn during the flash starts
        // from an empty path.
        clear()
        track(event)
      }

      MotionEvent.ACTION_MOVE -> track(event)

      MotionEvent.ACTION_UP -> {
        track(event)
        finger = null
        // onPattern runs before the error check below, so a flashError() call inside the callback
        // keeps this path on screen until clearError resets it.
        path.dots.takeIf(List<Int>::isNotEmpty)?.let { onPattern?.invoke(it) }
        if (!error) path = PatternPath()
        invalidate()
      }

      MotionEvent.ACTION_CANCEL -> clear()
    }
    // Consuming every event keeps the rest of the gesture coming to this view after ACTION_DOWN.
    return true
  }

  private fun track(event: MotionEvent) {
    // Motion events arrive in batches — several historical points, then the current one. A fast
    // swipe that missed a dot mid-stride would lose the pattern unless each intermediate position
    // is hit-tested too.
    for (i in 0 until event.historySize) {
      dotAt(event.getHistoricalX(i), event.getHistoricalY(i))?.let(path::add)
    }
    dotAt(event.x, event.y)?.let(path::add)
    finger = event.x to event.y
    invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    val accent = when {
      error -> ERROR_COLOUR
      else -> Color.WHITE
    }

    val dots = path.dots
    linePaint.color = accent
    linePaint.strokeWidth = cell * 0.06f
    for (i in 1 until dots.size) {
      canvas.drawLine(
        centreX(dots[i - 1]),
        centreY(dots[i - 1]),
        centreX(dots[i]),
        centreY(dots[i]),
        linePaint,
      )
    }
    // The preview: from the trailing finger to the last dot reached.
    finger?.let { (x, y) ->
      if (dots.isNotEmpty()) {
        // There is no preview after touch-up, because finger is null by then.
        canvas.drawLine(centreX(dots.last()), centreY(dots.last()), x, y, linePaint)
      }
    }

    for (dot in 0..8) {
      dotPaint.color =
        when {
          dot in dots -> accent
          else -> Color.GRAY
        }
      canvas.drawCircle(
        centreX(dot),
        centreY(dot),
        cell * (if (dot in dots) 0.12f else 0.08f),
        dotPaint,
      )
    }
  }

  override fun onDetachedFromWindow() {
    // A clear still pending would otherwise run on a view that has left the window.
    removeCallbacks(clearError)
    super.onDetachedFromWindow()
  }

  private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeCap = Paint.Cap.ROUND
  }
  private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

  private companion object {
    const val HIT_RADIUS = 0.3f
    const val ERROR_MS = 600L
    val ERROR_COLOUR: Int = 0xFFE04040.toInt()
  }
}
