/*
 * Launches MainActivity with a launcher intent under native graphics and waits, within a 30 s
 * wall-clock limit, for the session's first load. It then prints the page URI, whether the error
 * overlay shows, and the overlay's texts. An optional system property taps the overlay's button a
 * number of times, waiting while the updater is busy. It then reports the update strip and renders
 * the window to a PNG. Nothing is asserted; find and texts both walk the view tree depth first.
 */
package lt.telbenex.axtools

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.time.Duration
import lt.telbenex.axtools.update.UpdateAction
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): launches the app as Android's launcher would, lets the page load
 * through the GeckoView stand-in, prints what the screen shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage("lt.telbenex.axtools")
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val app = activity.application as AxToolsApplication
        val looper = shadowOf(Looper.getMainLooper())
        // Wall-clock deadline for the load wait; the update taps get 60 s beyond it.
        val until = System.currentTimeMillis() + 30_000
        do {
            // idleFor advances the looper's clock, and the real sleep gives background threads
            // time to run.
            looper.idleFor(Duration.ofMillis(200))
            Thread.sleep(50)
        } while ((app.session.currentUri == null || app.session.isLoading) && System.currentTimeMillis() < until)
        // One more idle lets work posted as the load finished run before the screen is read.
        looper.idleFor(Duration.ofMillis(200))

        val root = activity.window.decorView
        // The first ScrollView found is taken as the overlay; !! throws if there is none.
        val overlay = find(root) { it is ScrollView }!!
        println("Page:            ${app.session.currentUri}")
        println("Error overlay:   ${if (overlay.isShown) "shown" else "hidden"}")
        texts(overlay).forEach { println("  overlay text:  $it") }
        // -Dstart.clicks=N taps the update button N times (check, then prepare), as a user would.
        val button = find(overlay) { it is android.widget.Button }!!
        // With the property absent the count defaults to 0, so there are no taps.
        repeat(Integer.getInteger("start.clicks", 0)) {
            button.performClick()
            do {
                looper.idleFor(Duration.ofMillis(200))
                Thread.sleep(50)
            } while (app.updater.state.action == UpdateAction.BUSY && System.currentTimeMillis() < until + 60_000)
            println("Update tap ${it + 1}:    ${app.updater.state.message} [${(button as TextView).text}]")
        }
        val strip = find(root) { it is UpdateNoticeStrip }
        // A missing strip prints as hidden.
        println("Update strip:    ${if (strip?.isShown == true) texts(strip).joinToString(" | ") else "hidden"}")

        // Bitmap.createBitmap throws if the laid-out root has zero width or height.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start.png")
        png.parentFile.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot:      ${png.absolutePath} (${root.width}x${root.height})")
    }

    /**
     * Preorder search that includes the root and returns the first match.
     */
    private fun find(view: View, match: (View) -> Boolean): View? {
        if (match(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), match)?.let { return it }
        return null
    }

    /**
     * Collects non-blank texts, skipping any subtree that is not VISIBLE. Buttons are TextViews,
     * so their labels count.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf(String::isNotBlank))
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
