/*
 * Runs the activity and its GeckoView session under Robolectric against a local display server
 * whose response status each test controls. It checks the first page load, the load-error overlay
 * and pull to refresh, the order Back closes things in, the edge swipe that opens settings, and
 * choice prompts answered through dialogs. Messages from the page side are injected with the
 * settings port's send, and what the app posted back is read from posted and last.
 */
package lt.telbenex.axtools

import android.app.AlertDialog
import android.view.MotionEvent
import android.view.View
import android.widget.ScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import lt.telbenex.axtools.TestHost.idleUntil
import lt.telbenex.axtools.TestHost.last
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.GeckoSession.PromptDelegate.ChoicePrompt
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** J1-J4 and J10: the display page, its load errors, Back, the settings overlay, choice prompts. */
@RunWith(RobolectricTestRunner::class)
class BrowserJobsTest {
    /**
     * single fails the test when the tree holds none or several views of T.
     */
    private inline fun <reified T : View> MainActivity.one() =
        TestHost.views(window.decorView).filterIsInstance<T>().single()

    private val MainActivity.app get() = application as AxToolsApplication

    /**
     * The server asks status for each request and is stopped even when the block fails.
     */
    private fun withDisplay(status: () -> Int, run: () -> Unit) =
        TestHost.display(status).let { server -> try { run() } finally { server.stop(0) } }

    @Test
    fun launchLoadsTheDisplayPageWithTheExtensionInstalled() {
        withDisplay({ 200 }) {
            val activity = TestHost.launch().get()
            assertEquals(TestHost.DISPLAY, activity.app.session.currentUri)
            assertNotNull(TestHost.settingsPort(activity.app))
            // The ScrollView is the error overlay; a good load keeps it hidden.
            assertEquals(View.GONE, activity.one<ScrollView>().visibility)
        }
    }

    @Test
    fun failedLoadShowsTheOverlayAndPullToRefreshLoadsTheFailedAddressAgain() {
        var status = 503
        var hits = 0
        withDisplay({ hits++; status }) {
            val activity = TestHost.launch().get()
            val app = activity.app
            assertEquals(View.VISIBLE, activity.one<ScrollView>().visibility)
            // SwipeRefreshLayout keeps its listener in the private field mListener, read by
            // reflection so onRefresh runs without a simulated drag.
            status = 200
            (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
                .get(activity.one<SwipeRefreshLayout>()) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
            idleUntil { !app.session.isLoading }
            // Both requests reached the server, and history holds the address twice.
            assertEquals(2, hits)
            assertEquals(listOf(TestHost.DISPLAY, TestHost.DISPLAY), app.session.history)
            assertEquals(View.GONE, activity.one<ScrollView>().visibility)
            assertFalse(app.hasLoadError)
            // browserRecoveryUri maps null, blank and about:blank to START_URL.
            listOf(null, " ", "about:blank").forEach { assertEquals(START_URL, browserRecoveryUri(it)) }
        }
    }

    @Test
    fun backClosesSetupThenSettingsThenHistoryThenLeaves() {
        val activity = TestHost.launch().get()
        val app = activity.app
        val second = TestHost.DISPLAY + "?2"
        app.session.loadUri(second)
        idleUntil { !app.session.isLoading }
        val port = TestHost.settingsPort(app)!!
        // Back closes pattern setup first without closing settings, then asks settings to close
        // while the page stays, then goes back in history, and only with nothing left finishes the
        // activity.
        port.send("settings-visibility", "visible" to true)
        port.send("app-lock-set-pattern")
        val lock = activity.one<AppLockScreen>()
        assertTrue(lock.inSetup)

        activity.onBackPressed()
        assertFalse(lock.isShowing)
        assertNull(port.last("close-settings"))
        activity.onBackPressed()
        assertNotNull(port.last("close-settings"))
        assertEquals(second, app.session.currentUri)
        // Settings count as shown until the page says they are hidden, so Back reaches history
        // only after this message.
        port.send("settings-visibility", "visible" to false)
        activity.onBackPressed()
        idleUntil { !app.session.isLoading }
        assertEquals(TestHost.DISPLAY, app.session.currentUri)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun edgeSwipeOpensSettingsAndShownSettingsTurnGesturesOff() {
        val activity = TestHost.launch().get()
        val port = TestHost.settingsPort(activity.app)!!
        val refresh = activity.one<SwipeRefreshLayout>()
        val root = activity.window.decorView
        // Swipes from 4 px inside the right edge leftwards by 146 px at mid height, then counts
        // every open-settings message posted so far.
        fun opened(): Int {
            listOf(MotionEvent.ACTION_DOWN to 4f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_UP to 150f)
                .forEach { (action, dx) ->
                    activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, root.width - dx, root.height / 2f, 0))
                }
            return port.posted.count { it.optString("type") == "open-settings" }
        }

        assertEquals(1, opened())
        // The open request carries the app's version name.
        assertEquals("1.23.0", port.last("open-settings")!!.getString("versionName"))
        port.send("settings-visibility", "visible" to true)
        // While settings show, pull to refresh is off and the edge swipe posts nothing.
        assertFalse(refresh.isEnabled)
        assertEquals(1, opened())
        port.send("settings-visibility", "visible" to false)
        assertTrue(refresh.isEnabled)
        assertEquals(2, opened())
    }

    @Test
    fun choicePromptAnswersGoBackToThePage() {
        val app = TestHost.launch().get().app
        // off marks a choice disabled, on selected, line a separator, and items makes it a group.
        fun choice(id: String?, label: String?, off: Boolean = false, on: Boolean = false, line: Boolean = false,
                   items: Array<ChoicePrompt.Choice>? = null) = ChoicePrompt.Choice(id, label, off, on, line, items)
        fun ask(type: Int, vararg choices: ChoicePrompt.Choice): Array<String>? {
            var ids: Array<String>? = null
            // accept captures the chosen ids once the dialog answers, which idleUntil waits for.
            app.session.promptDelegate!!.onChoicePrompt(app.session, ChoicePrompt("Pick", null, type, arrayOf(*choices)))
                .accept({ ids = it!!.ids }, null)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("Pick", shadowOf(dialog).title)
            // A single choice answers on the click at row 1; multiple choice toggles rows 2 and 4,
            // then the positive button answers.
            if (type == ChoicePrompt.Type.SINGLE) shadowOf(dialog).clickOnItem(1) else {
                // Rows: group header, a (selected), b (disabled), separator, c.
                dialog.listView.performItemClick(null, 2, 2)
                dialog.listView.performItemClick(null, 4, 4)
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            }
            idleUntil { ids != null }
            return ids
        }

        // In the multiple list a stays selected, the click on disabled b does nothing and c is
        // added, giving a and c.
        assertArrayEquals(arrayOf("b"), ask(ChoicePrompt.Type.SINGLE, choice("a", "A"), choice("b", "B")))
        assertArrayEquals(arrayOf("a", "c"), ask(ChoicePrompt.Type.MULTIPLE,
            choice(null, "G", items = arrayOf(choice("a", "A", on = true), choice("b", "B", off = true))),
            choice(null, null, line = true), choice("c", "C")))
    }
}
