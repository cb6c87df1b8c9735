/*
 * Hosts the application's GeckoView session in a layered screen: pull-to-refresh around the
 * browser, a thin load-progress bar, a connection-error overlay with update controls, an update
 * notice strip above the page, and an app-lock layer over everything. Lock state flows from
 * app.appLock through lockView into renderLock, which adjusts focus, keyboard, brightness,
 * keep-screen-on and the face-down sensor. Touch and key dispatch check app.appLock.input() and
 * the lock screen first, then feed a right-edge swipe detector that opens settings. Session
 * delegates and listeners installed in onCreate are removed in onDestroy, while lock, updater and
 * foreground hooks pair onResume with onPause.
 */
package lt.telbenex.axtools

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import lt.telbenex.axtools.update.UpdateAction
import lt.telbenex.axtools.update.UpdateState
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoView

/**
 * The edge width feeds both the swipe detector and SettingsGestureRootLayout, so changing it moves
 * both; every dp value here is converted to pixels in onCreate through dpToPixels.
 */
private const val SETTINGS_EDGE_WIDTH_DP = 24
private const val SETTINGS_SWIPE_DISTANCE_DP = 72
private const val SETTINGS_MAX_VERTICAL_DRIFT_DP = 48
private const val SETTINGS_HORIZONTAL_DOMINANCE = 1.5f
/**
 * Height passed to SettingsGestureRootLayout, whose allowsSettingsGestureStart(y) decides whether
 * a touch-down may begin the settings swipe.
 */
private const val SETTINGS_GESTURE_EXCLUSION_HEIGHT_DP = 200

/** Screen brightness while locked. */
private const val LOCKED_BRIGHTNESS = 0.01f

/** Height of the page-load progress bar. */
private const val PROGRESS_BAR_HEIGHT_DP = 5

/** Delay before hiding the progress bar after loading finishes. */
private const val PROGRESS_HIDE_DELAY_MS = 100L

class MainActivity : Activity() {
    /**
     * Casts on every access, so it throws ClassCastException if the application object is not an
     * AxToolsApplication.
     */
    private val app get() = application as AxToolsApplication
    private lateinit var geckoView: GeckoView
    private lateinit var progressBar: ProgressBar
    private lateinit var settingsSwipeGestureDetector: RightEdgeSwipeGestureDetector
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var connectionErrorOverlay: View
    private lateinit var settingsGestureRootLayout: SettingsGestureRootLayout
    private lateinit var lockScreen: AppLockScreen
    private var updateNoticeStrip: UpdateNoticeStrip? = null
    /**
     * Set by onPageStart and cleared by finishLoadingIndicators; hideProgressBar reads it so a
     * page that starts within the hide delay keeps the bar visible.
     */
    private var pageLoading = false
    /**
     * Last scrollY from the compositor delegate; the refresh callback treats 0 as the top of the
     * page, where pulling down may start a refresh.
     */
    private var contentScrollY = 0f
    /**
     * Mirrors the settings listener; while true the swipe detector stays cancelled and back first
     * tries to close settings.
     */
    private var settingsOverlayVisible = false
    /**
     * Remembers which lock layout renderLock last applied, so repeated renders with the same
     * locked flag skip the focus and keyboard work.
     */
    private var shownLocked = false
    /**
     * True only between onResume and onPause; gates the brightness permission screen, system
     * dimming, the face-down sensor and continueInstall.
     */
    private var activityResumed = false
    /**
     * Set when a brightness request arrives while paused; onResume replays it through lockView.
     */
    private var brightnessAccessPending = false
    /**
     * Reset on pause and on window focus loss; when onKey reports a hit, dispatchKeyEvent tries
     * lockOnPurpose.
     */
    private val lockKey = LockKeyDetector(::isLockKey)
    /**
     * Created on first use; the detector callback ignores the Boolean from lockOnPurpose.
     */
    private val faceDown by lazy { FaceDownSensor(this, FaceDownDetector { lockOnPurpose() }) }
    // Paties ekrano piesimas gyvena AppLockScreen; sitas tik priima iskvietimus.
    private val lockView = object : AppLockView {
        override fun render(state: AppLockState) = renderLock(state)
        override fun openPatternSetup() {
            // Pattern setup opens only while the app is unlocked, so a locked screen cannot be
            // replaced by the setup view.
            if (!app.appLock.state.locked) lockScreen.showSetup()
        }
        // Leidimo prasoma tik kai veikla aktyvi; kitaip prasymas atidedamas.
        override fun askBrightnessAccess() {
            // Nothing is asked once the app can already dim the system, and any pending request
            // stays as it was.
            if (app.systemBrightness.canDim) return
            if (!activityResumed) {
                brightnessAccessPending = true
            } else {
                brightnessAccessPending = false
                Toast.makeText(
                    this@MainActivity,
                    "Leisk keisti sistemos nustatymus (ryškumą)",
                    Toast.LENGTH_LONG
                ).show()
                // Starting the settings screen may fail on devices without it; both failures are
                // swallowed, and the pending flag is already cleared, so there is no retry until
                // askBrightnessAccess is called again.
                try {
                    val intent = Intent(
                        Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:$packageName")
                    )
                    startActivity(intent)
                } catch (_: ActivityNotFoundException) {
                } catch (_: SecurityException) {
                }
            }
        }
    }

    /**
     * The order matters: the browser is initialised first, the views are built, then delegates and
     * listeners are installed before the session is attached and app.startBrowser() runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app.initializeBrowser()
        // Thresholds become pixels for this screen's density; the direction slop is the platform
        // touch slop.
        settingsSwipeGestureDetector = RightEdgeSwipeGestureDetector(
            edgeWidthPx = dpToPixels(SETTINGS_EDGE_WIDTH_DP).toFloat(),
            triggerDistancePx = dpToPixels(SETTINGS_SWIPE_DISTANCE_DP).toFloat(),
            maxVerticalDriftPx = dpToPixels(SETTINGS_MAX_VERTICAL_DRIFT_DP).toFloat(),
            directionSlopPx = ViewConfiguration.get(this).scaledTouchSlop.toFloat(),
            horizontalDominanceRatio = SETTINGS_HORIZONTAL_DOMINANCE
        )
        geckoView = GeckoView(this)
        // Must run before the update strip and onResume, because it initialises updateStatus and
        // updateButton and the strip's axCovered lambda reads this overlay.
        connectionErrorOverlay = createConnectionErrorOverlay()
        // Naujinimo pranesimas virsuje; klausia, ar rodomas rysio klaidos langas.
        updateNoticeStrip = UpdateNoticeStrip(
            context = this,
            notice = app.updateNotice,
            onInstall = { app.updater.install(this) },
            axCovered = { connectionErrorOverlay.visibility == View.VISIBLE }
        )
        // The overlay is added after the GeckoView, so when visible it covers the page inside this
        // container.
        val geckoContainer = FrameLayout(this).apply {
            addView(
                geckoView,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
            addView(
                connectionErrorOverlay,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
        }
        swipeRefreshLayout = DirectionAwareSwipeRefreshLayout(this).apply {
            setOnRefreshListener { app.refreshBrowser() }
            // Returning true blocks pull-to-refresh; with the error overlay shown it asks the
            // ScrollView whether it can scroll up, otherwise it checks the page offset, so a page
            // at scrollY 0 returns false and a pull refreshes.
            setOnChildScrollUpCallback { _, _ ->
                if (connectionErrorOverlay.visibility == View.VISIBLE) connectionErrorOverlay.canScrollVertically(-1)
                else contentScrollY > 0f
            }
            addView(geckoContainer, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }

        // Same blue as the error title text.
        val progressTint = Color.rgb(74, 126, 187)
        // Determinate 0–100 bar whose track and secondary tints are transparent, so only the
        // filled portion draws over the page; it stays hidden until a page starts loading.
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            isIndeterminate = false
            max = 100
            progress = 0
            progressTintList = ColorStateList.valueOf(progressTint)
            progressTintMode = PorterDuff.Mode.SRC_IN
            progressBackgroundTintList = ColorStateList.valueOf(Color.TRANSPARENT)
            progressBackgroundTintMode = PorterDuff.Mode.SRC_IN
            secondaryProgressTintList = ColorStateList.valueOf(Color.TRANSPARENT)
            secondaryProgressTintMode = PorterDuff.Mode.SRC_IN
            visibility = View.GONE
            setPadding(0, 0, 0, 0)
        }

        val pageContent = FrameLayout(this).apply {
            addView(swipeRefreshLayout, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))
            // Added after the refresh layout, so the 5 dp bar is drawn over the top edge of the
            // page rather than pushing it down.
            addView(progressBar, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPixels(PROGRESS_BAR_HEIGHT_DP),
                Gravity.TOP
            ))
        }
        // Naujinimo juosta auga is virso ir stumia puslapi zemyn.
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // The strip is added first with wrap_content; the page below gets height 0 with weight
            // 1, so it takes whatever height remains.
            updateNoticeStrip?.let { addView(it, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )) }
            addView(pageContent, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
            ))
        }
        // This root layout receives the same edge width as the detector plus the exclusion height,
        // and is later switched off while settings are visible.
        settingsGestureRootLayout = SettingsGestureRootLayout(
            context = this,
            edgeWidthPx = dpToPixels(SETTINGS_EDGE_WIDTH_DP),
            exclusionHeightPx = dpToPixels(SETTINGS_GESTURE_EXCLUSION_HEIGHT_DP)
        ).apply {
            addView(content, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))
        }
        // Rakto ekranas pridedamas paskutinis, todel guli virs viso turinio.
        lockScreen = AppLockScreen(this, app.appLock) { app.vibrate() }
        // The lock screen's callback vibrates through app.vibrate().
        settingsGestureRootLayout.addView(lockScreen, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        setContentView(
            settingsGestureRootLayout,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        // These delegates are objects of this activity, so onDestroy clears them only if the
        // shared session still holds these same instances.
        app.session.progressDelegate = progressDelegate
        app.session.compositorScrollDelegate = compositorScrollDelegate
        app.session.promptDelegate = promptDelegate
        app.setLoadErrorListener(loadErrorListener)
        app.setSettingsVisibilityListener(settingsVisibilityListener)

        geckoView.setSession(app.session)
        app.startBrowser()
    }

    /**
     * The update strip runs only while the activity is visible; onStop stops it.
     */
    override fun onStart() {
        super.onStart()
        updateNoticeStrip?.start()
    }

    /**
     * The lock view is attached before check() so a locked state found now renders immediately,
     * and only then is any deferred brightness request replayed.
     */
    override fun onResume() {
        super.onResume()
        activityResumed = true
        app.perfMark("resume")
        app.appLock.attach(lockView)
        app.appLock.check()
        // Atidetas ryskumo leidimo prasymas.
        if (brightnessAccessPending) lockView.askBrightnessAccess()
        app.swarm.setForeground(true)
        app.setBugReportShareListener { file -> BugReportSharing.share(this, file) }
        // RC_SELF_UPDATE picks the updater attached here and detached in onPause; the plain
        // updater's callback shows install for both UPDATE and INSTALL, disables the button while
        // BUSY, and calls continueInstall on every state while resumed.
        if (RC_SELF_UPDATE) app.rcUpdater.attach(::onRcUpdateState) else app.updater.attach { state ->
            updateStatus.text = state.message
            updateButton.isEnabled = state.action != UpdateAction.BUSY
            updateButton.setText(
                if (state.action == UpdateAction.UPDATE || state.action == UpdateAction.INSTALL) {
                    R.string.update_install
                } else {
                    R.string.update_check
                }
            )
            if (activityResumed) app.updater.continueInstall(this)
        }
    }

    /**
     * RC variant of the updater callback: only INSTALL switches the label to the install text.
     */
    private fun onRcUpdateState(state: UpdateState) {
        updateStatus.text = state.message
        updateButton.isEnabled = state.action != UpdateAction.BUSY
        updateButton.setText(
            if (state.action == UpdateAction.INSTALL) R.string.rc_update_install
            else R.string.rc_update_check
        )
        if (activityResumed) app.rcUpdater.continueInstall(this)
    }

    /**
     * The resumed flag drops first, system dimming is released with apply(false), and the lock
     * key, face-down sensor, foreground flag, bug report sharing and updater are unhooked before
     * super.onPause().
     */
    override fun onPause() {
        activityResumed = false
        app.perfMark("pause")
        app.systemBrightness.apply(false)
        lockKey.reset()
        faceDown.setActive(false)
        app.swarm.setForeground(false)
        app.setBugReportShareListener(null)
        if (RC_SELF_UPDATE) app.rcUpdater.detach() else app.updater.detach()
        super.onPause()
    }

    override fun onStop() {
        updateNoticeStrip?.stop()
        super.onStop()
    }

    /**
     * While the lock blocks input, a gesture that began on content gets one ACTION_CANCEL copy and
     * its remaining events are swallowed until the next down. For example, dragging the page when
     * the lock engages mid-move: that move becomes a cancel, and later moves and the up return
     * true undispatched. A gesture that starts while blocked goes to super, where the lock screen
     * on top receives it.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Before onCreate builds the lock screen, events skip the lock checks.
        if (::lockScreen.isInitialized) {
            val allow = app.appLock.input()
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                gestureToContent = allow && !lockScreen.isShowing
                swallowGesture = false
            }
            
            if (!allow || lockScreen.isShowing) {
                if (::settingsSwipeGestureDetector.isInitialized) settingsSwipeGestureDetector.cancel()
                if (swallowGesture) return true
                // Turiniui jau perduotas gestas atsaukiamas, o likusi jo dalis praryjama.
                if (gestureToContent) {
                    gestureToContent = false
                    swallowGesture = true
                    // A copy is changed to ACTION_CANCEL and recycled after dispatch, so the
                    // original event stays untouched.
                    val cancelEvent = MotionEvent.obtain(event)
                    cancelEvent.action = MotionEvent.ACTION_CANCEL
                    super.dispatchTouchEvent(cancelEvent)
                    cancelEvent.recycle()
                    return true
                }
                return super.dispatchTouchEvent(event)
            }
        }
        // Nustatymai atidaromi braukiant nuo desinio krasto.
        if (::settingsSwipeGestureDetector.isInitialized) {
            // An open settings overlay keeps the detector cancelled, so no new swipe can start.
            if (settingsOverlayVisible) {
                settingsSwipeGestureDetector.cancel()
            } else when (event.actionMasked) {
                MotionEvent.ACTION_DOWN ->
                    if (settingsGestureRootLayout.allowsSettingsGestureStart(event.y))
                        settingsSwipeGestureDetector.onDown(
                            event.x, event.y, window.decorView.width.toFloat()
                        )
                    else settingsSwipeGestureDetector.cancel()
                MotionEvent.ACTION_MOVE ->
                    settingsSwipeGestureDetector.onMove(event.x, event.y)
                // A completed swipe opens settings, yet the up event still reaches the views below
                // through super.
                MotionEvent.ACTION_UP ->
                    if (settingsSwipeGestureDetector.onUp(event.x, event.y))
                        app.openSettings()
                // A second finger ends the swipe attempt.
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN ->
                    settingsSwipeGestureDetector.cancel()
            }
        }
        // The swipe detector only observes; every unblocked event is still dispatched normally.
        return super.dispatchTouchEvent(event)
    }

    /**
     * A lock key that actually locks is consumed; while input is blocked or the lock screen shows,
     * keys are swallowed except BACK during pattern setup, which reaches onBackPressed and closes
     * setup.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (::lockScreen.isInitialized) {
            if (lockKey.onKey(event)) {
                if (lockOnPurpose()) return true
            }
            val allow = app.appLock.input()
            // Atgalinis mygtukas setup ekrane praleidziamas.
            val forward = lockScreen.inSetup && event.keyCode == KeyEvent.KEYCODE_BACK
            if (!allow || lockScreen.isShowing) {
                if (!forward) return true
            } else {
                return super.dispatchKeyEvent(event)
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Returns true only when the lock is armed, not yet locked and its screen not showing; then
     * lockNow() runs. Used by the lock key and the face-down sensor.
     */
    private fun lockOnPurpose(): Boolean {
        val s = app.appLock.state
        if (!s.armed || s.locked) return false
        // Jau atidarytas lockScreen. Kitko nereikia.
        if (lockScreen.isShowing) return false
        app.appLock.lockNow()
        return true
    }

    /**
     * Acts on locked/unlocked transitions only; brightness, keep-screen-on and the face-down
     * sensor are reapplied on every render.
     */
    private fun renderLock(state: AppLockState) {
        if (state.locked && !shownLocked) {
            shownLocked = true
            lockScreen.showLocked()
            // Focus leaves the page and the soft keyboard is hidden, so typing cannot reach the
            // page under the lock screen.
            geckoView.clearFocus()
            geckoView.isFocusable = false
            geckoView.isFocusableInTouchMode = false
            lockScreen.requestFocus()
            val imm = getSystemService(InputMethodManager::class.java)
            imm?.hideSoftInputFromWindow(window.decorView.windowToken, 0)
            // Choice prompts are held while locked and released on unlock.
            choicePromptPresenter.setHeld(true)
        } else if (!state.locked && shownLocked) {
            shownLocked = false
            // An open pattern setup stays visible when unlocking.
            if (!lockScreen.inSetup) lockScreen.hide()
            geckoView.isFocusable = true
            geckoView.isFocusableInTouchMode = true
            geckoView.requestFocus()
            choicePromptPresenter.setHeld(false)
        }

        // Pritemdyta 0.01, kitaip sistemos numatytasis ryskumas.
        val params = window.attributes
        // Dim lowers only this window to 0.01; BRIGHTNESS_OVERRIDE_NONE hands brightness back to
        // the system.
        params.screenBrightness = if (state.dim) LOCKED_BRIGHTNESS else
            WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        window.attributes = params
        applySystemBrightness()

        if (state.keepScreenOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // The sensor runs only while resumed, armed and unlocked, so face-down cannot re-lock an
        // already locked app.
        faceDown.setActive(activityResumed && state.armed && !state.locked)
    }

    /**
     * System dimming needs dim, resumed and window focus all true; for example a dim state while a
     * dialog holds focus calls apply(false).
     */
    private fun applySystemBrightness() {
        app.systemBrightness.apply(app.appLock.state.dim && activityResumed && hasWindowFocus())
    }

    /**
     * Losing focus resets the lock key sequence, and brightness is re-evaluated because it depends
     * on hasWindowFocus().
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (!hasFocus) lockKey.reset()
        if (::lockScreen.isInitialized) applySystemBrightness()
    }

    /**
     * Back order: ignored while input is blocked; closes pattern setup; closes settings if
     * app.closeSettings() succeeds; goes back in page history; otherwise the default behaviour.
     */
    override fun onBackPressed() {
        if (!app.appLock.input()) return
        if (lockScreen.inSetup) {
            lockScreen.hide()
            return
        }
        if (settingsOverlayVisible && app.closeSettings()) return
        if (app.canGoBack) app.session.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        app.appLock.detach(lockView)
        // A pending hide is removed so it does not run after the activity is gone.
        progressBar.removeCallbacks(hideProgressBar)
        app.clearLoadErrorListener(loadErrorListener)
        app.clearSettingsVisibilityListener(settingsVisibilityListener)
        // The session belongs to the application; clearing only identical delegates leaves any
        // others installed since then in place.
        if (app.session.progressDelegate === progressDelegate) {
            app.session.progressDelegate = null
        }
        if (app.session.compositorScrollDelegate === compositorScrollDelegate) {
            app.session.compositorScrollDelegate = null
        }
        if (app.session.promptDelegate === promptDelegate) {
            app.session.promptDelegate = null
        }
        // Open choice prompts are cancelled before the view releases the session.
        choicePromptPresenter.cancelActive()
        geckoView.releaseSession()
        super.onDestroy()
    }

    /**
     * Converts a Gecko choice and its nested items recursively; null items become an empty list.
     */
    private fun choiceOption(
        choice: GeckoSession.PromptDelegate.ChoicePrompt.Choice
    ): ChoiceOption = ChoiceOption(
        choice.id,
        choice.label,
        choice.disabled,
        choice.selected,
        choice.separator,
        (choice.items ?: emptyArray()).map { choiceOption(it) }
    )

    private val choicePromptPresenter by lazy {
        // The presenter asks the lock whether input is currently allowed.
        ChoicePromptPresenter(this) { app.appLock.input() }
    }

    private val promptDelegate = object : GeckoSession.PromptDelegate {
        override fun onChoicePrompt(
            session: GeckoSession,
            prompt: GeckoSession.PromptDelegate.ChoicePrompt
        ): GeckoResult<GeckoSession.PromptDelegate.PromptResponse> {
            // Nested choices are flattened; with nothing selectable the prompt is dismissed at
            // once instead of opening an empty list.
            val options = flattenChoices((prompt.choices ?: emptyArray()).map(::choiceOption))
            if (options.none { it.selectable }) return GeckoResult.fromValue(prompt.dismiss())

            val result = GeckoResult<GeckoSession.PromptDelegate.PromptResponse>()
            val multiple = prompt.type == GeckoSession.PromptDelegate.ChoicePrompt.Type.MULTIPLE
            var answered = false
            // Gecko dismissal, updates, the user's pick and cancel can all call this; the flag
            // lets only the first complete the result.
            val answer = { value: GeckoSession.PromptDelegate.PromptResponse? ->
                // Atsakoma tik viena karta.
                if (!answered) {
                    answered = true
                    result.complete(value)
                }
            }
            prompt.setDelegate(object : GeckoSession.PromptDelegate.PromptInstanceDelegate {
                override fun onPromptDismiss(closing: GeckoSession.PromptDelegate.BasePrompt) {
                    choicePromptPresenter.close(closing)
                    answer(null)
                }

                override fun onPromptUpdate(updated: GeckoSession.PromptDelegate.BasePrompt) {
                    // An updated prompt closes the shown list and answers null rather than
                    // redrawing it.
                    choicePromptPresenter.close(prompt)
                    answer(null)
                }
            })
            choicePromptPresenter.show(
                ChoicePromptRequest(
                    prompt,
                    prompt.title ?: prompt.message,
                    options,
                    multiple,
                    { ids ->
                        val response = if (prompt.isComplete) null else when {
                            multiple -> prompt.confirm(ids.toTypedArray())
                            ids.isNotEmpty() -> prompt.confirm(ids.first())
                            else -> null
                        }
                        answer(response)
                    },
                    { answer(if (prompt.isComplete) null else prompt.dismiss()) }
                )
            )
            return result
        }
    }

    /**
     * Drives the progress bar and hides the error overlay after a successful load; a failed stop
     * leaves the overlay as it is.
     */
    private val progressDelegate = object : GeckoSession.ProgressDelegate {
        override fun onPageStart(session: GeckoSession, url: String) {
            pageLoading = true
            // Cancels a hide queued by the previous load so the new load's bar is not hidden
            // midway.
            progressBar.removeCallbacks(hideProgressBar)
            progressBar.progress = 0
            progressBar.visibility = View.VISIBLE
        }

        override fun onProgressChange(session: GeckoSession, progress: Int) {
            // Clamped to the bar's 0–100 range; visibility is restored only while a load is
            // running, so late progress after a stop cannot show the bar again.
            progressBar.progress = progress.coerceIn(0, 100)
            if (pageLoading) progressBar.visibility = View.VISIBLE
        }

        override fun onPageStop(session: GeckoSession, success: Boolean) {
            finishLoadingIndicators()
            if (success) {
                app.clearLoadError()
                connectionErrorOverlay.visibility = View.GONE
            }
        }
    }

    private val compositorScrollDelegate = object : GeckoSession.CompositorScrollDelegate {
        override fun onScrollChanged(session: GeckoSession, scrollPosition: GeckoSession.ScrollPositionUpdate) {
            contentScrollY = scrollPosition.scrollY
        }
    }

    /**
     * Per-gesture flags for dispatchTouchEvent, reset on each ACTION_DOWN.
     */
    private var gestureToContent = false
    private var swallowGesture = false

    /**
     * Ends the loading indicators and shows the overlay; onPageStop hides it again only after a
     * successful load.
     */
    private val loadErrorListener: LoadErrorListener = LoadErrorListener {
        finishLoadingIndicators()
        connectionErrorOverlay.visibility = View.VISIBLE
        // Tells the update strip it is now over the error overlay; axCovered reads the same
        // visibility.
        updateNoticeStrip?.covered()
    }

    /**
     * Settings open disables pull-to-refresh and the root layout's edge gesture and cancels any
     * half-done swipe; closing re-enables both.
     */
    private val settingsVisibilityListener: SettingsVisibilityListener = SettingsVisibilityListener { visible ->
        settingsOverlayVisible = visible
        settingsSwipeGestureDetector.cancel()
        swipeRefreshLayout.isEnabled = !visible
        settingsGestureRootLayout.setSettingsGestureEnabled(!visible)
    }

    private val hideProgressBar = Runnable {
        if (!pageLoading) progressBar.visibility = View.GONE
    }

    /**
     * Stops the refresh spinner, fills the bar to 100 and hides it after 100 ms, unless a new page
     * starts first.
     */
    private fun finishLoadingIndicators() {
        pageLoading = false
        swipeRefreshLayout.isRefreshing = false
        progressBar.removeCallbacks(hideProgressBar)
        progressBar.progress = 100
        progressBar.postDelayed(hideProgressBar, PROGRESS_HIDE_DELAY_MS)
    }

    /**
     * Besides building the overlay, this assigns updateStatus and updateButton, which the updater
     * callbacks write to.
     */
    private fun createConnectionErrorOverlay(): View {
        updateStatus = TextView(this).apply {
            gravity = Gravity.CENTER
            setTextColor(Color.rgb(66, 66, 66))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }

        updateButton = Button(this).apply {
            setText(R.string.update_check)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            // The click follows the active updater's current action: INSTALL installs, BUSY does
            // nothing; the plain updater's CHECK checks and UPDATE prepares, while the RC updater
            // checks on any other action.
            setOnClickListener {
                if (RC_SELF_UPDATE) {
                    when (app.rcUpdater.state.action) {
                        UpdateAction.INSTALL -> app.rcUpdater.install(this@MainActivity)
                        UpdateAction.BUSY -> {}
                        else -> app.rcUpdater.check()
                    }
                } else {
                    when (app.updater.state.action) {
                        UpdateAction.INSTALL -> app.updater.install(this@MainActivity)
                        UpdateAction.BUSY -> {}
                        UpdateAction.CHECK -> app.updater.check()
                        UpdateAction.UPDATE -> app.updater.prepare()
                    }
                }
            }
        }

        val centeredOverlay = FrameLayout(this).apply {
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(dpToPixels(24), 0, dpToPixels(24), 0)
                addView(ImageView(this@MainActivity).apply {
                    setImageResource(R.mipmap.ic_launcher_foreground)
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    alpha = 0.2f
                    contentDescription = null
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }, LinearLayout.LayoutParams(dpToPixels(200), dpToPixels(200)))
                addView(
                    TextView(this@MainActivity).apply {
                        setText(R.string.connection_error_title)
                        setTextColor(Color.rgb(74, 126, 187))
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
                        typeface = Typeface.DEFAULT_BOLD
                        gravity = Gravity.CENTER
                    },
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = dpToPixels(12) }
                )
                addView(
                    TextView(this@MainActivity).apply {
                        setText(R.string.connection_error_instruction)
                        setTextColor(Color.rgb(66, 66, 66))
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                        gravity = Gravity.CENTER
                    },
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = dpToPixels(8) }
                )
                addView(
                    updateStatus,
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = dpToPixels(12) }
                )
                addView(
                    updateButton,
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                )
            }, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            ))
        }

        // Created hidden; fillViewport lets the content fill the screen for centring, and the
        // polite live region lets accessibility services hear status changes.
        return ScrollView(this).apply {
            // Paspaudimai nepraeina i po juo esancia narsykle.
            isFillViewport = true
            setBackgroundColor(Color.WHITE)
            isClickable = true
            isFocusable = false
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            visibility = View.GONE
            addView(centeredOverlay, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            ))
        }
    }

    /**
     * Set only inside createConnectionErrorOverlay, so they are usable once onCreate has run.
     */
    private lateinit var updateStatus: TextView
    private lateinit var updateButton: Button

    /**
     * Rounds to the nearest pixel: 5 dp at density 1.5 gives 7.5 + 0.5 = 8.0, so 8 px.
     */
    private fun dpToPixels(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()
}
