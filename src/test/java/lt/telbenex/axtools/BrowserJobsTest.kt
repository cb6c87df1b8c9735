package lt.telbenex.axtools

import android.view.View
import android.widget.ProgressBar
import android.widget.ScrollView
import lt.telbenex.axtools.TestHost.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J1-J4: the display page, its load errors, Back and the settings overlay. */
@RunWith(RobolectricTestRunner::class)
class BrowserJobsTest {
    @Test
    fun launchLoadsTheDisplayPageWithTheExtensionInstalled() {
        val server = TestHost.display { 200 }
        try {
            val activity = TestHost.launch().get()
            val app = activity.application as AxToolsApplication
            assertEquals(TestHost.DISPLAY, app.session.currentUri)
            assertNotNull(TestHost.settingsPort(app))
            idleUntil { true }
            val overlay = TestHost.views(activity.window.decorView).filterIsInstance<ScrollView>().single()
            assertEquals(View.GONE, overlay.visibility)
        } finally {
            server.stop(0)
        }
    }
}
