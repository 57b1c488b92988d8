/*
 * Tests KioskActivity under Robolectric, and defines top-level helpers that the other test files
 * share. launchKiosk sets the accessibility-service setting and the battery exemption, then starts
 * the activity; idle and nextStarted advance the main looper and read queued starts. The tests
 * cover the first-run prompts, the portal tab and its close button, launching the app named by
 * KioskConfig.MATIFIC_PACKAGE, back handling inside a tab, the logo-tap PIN dialog and
 * bringToFront.
 */
package org.telronia.kiosk

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.PowerManager
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Opens KioskActivity as the launcher does; [serviceOn] and [exempt] set up the tablet first. */
fun launchKiosk(serviceOn: Boolean = true, exempt: Boolean = true): KioskActivity {
    // With serviceOn false the setting is left unwritten, and the first test then sees the setup
    // dialog.
    val app = RuntimeEnvironment.getApplication()
    if (serviceOn) {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, KioskAccessibilityService::class.java).flattenToString())
    }
    // Must be set before the activity starts; with false the activity's first start is the
    // exemption request.
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, exempt)
    // setup() runs create, start, postCreate, resume and visible, so the views exist and any
    // first-run prompt is already made.
    return Robolectric.buildActivity(KioskActivity::class.java).setup().get()
}

/**
 * A missing view fails here with a NullPointerException at the caller.
 */
fun KioskActivity.view(id: Int): View = findViewById(id)!!

/** Presses Portal and returns the tab that it opened. */
fun KioskActivity.openPortal(): WebView {
    view(R.id.btnPortal).performClick()
    // Assumes no tab was open before, so the new tab sits at index 0 of the container.
    return (view(R.id.webviewContainer) as FrameLayout).getChildAt(0) as WebView
}

/** The service's Java Companion, reached through a value as Kotlin takes the bare name for its class. */
val kioskService: KioskAccessibilityService.Companion = KioskAccessibilityService.Companion

/**
 * idleFor moves the main looper's clock forward and runs every task due by then, so delays can be
 * checked to the millisecond, for example 499 and then 1 more.
 */
fun idle(ms: Long) = shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/**
 * Each call removes the intent it returns, so a second call sees the next start, or null when none
 * is left.
 */
fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

@RunWith(RobolectricTestRunner::class)
class KioskActivityTest {

    @Test
    fun startShowsHomeFullScreenAndAsksForTheServiceAndBatteryExemption() {
        // With both switched off, the activity must ask for the exemption and also show the setup
        // dialog.
        val activity = launchKiosk(serviceOn = false, exempt = false)
        assertEquals(View.VISIBLE, activity.view(R.id.homeScreen).visibility)
        assertEquals(View.GONE, activity.view(R.id.webviewScreen).visibility)
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            activity.window.insetsController!!.systemBarsBehavior)
        // The status bar is hidden and can only return as transient bars by swiping.
        assertFalse(activity.window.decorView.rootWindowInsets.isVisible(WindowInsets.Type.statusBars()))

        // The exemption request is the first start; the accessibility settings start comes only
        // after the dialog's positive button, once idle(0) lets queued work run.
        val battery = nextStarted()!!
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        assertEquals("package:org.telronia.kiosk", battery.dataString)

        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("One-time Setup Required", shadowOf(prompt).title)
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(0)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted()!!.action)
    }

    @Test
    fun enabledServiceAndExemptionAskNothing() {
        launchKiosk()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertNull(nextStarted())
    }

    @Test
    fun portalOpensOneTabAndCloseGoesHome() {
        val activity = launchKiosk()
        val tab = activity.openPortal()
        assertEquals("https://portal.vendor.example/", shadowOf(tab).lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.view(R.id.webviewScreen).visibility)
        assertEquals(View.GONE, activity.view(R.id.homeScreen).visibility)
        val container = activity.view(R.id.webviewContainer) as FrameLayout
        // A second press while a tab is open must not add another tab.
        activity.view(R.id.btnPortal).performClick()
        assertEquals(1, container.childCount)

        activity.view(R.id.btnClose).performClick()
        assertEquals(0, container.childCount)
        // Close must both remove the WebView and destroy it.
        assertTrue(shadowOf(tab).wasDestroyCalled())
        assertEquals(View.VISIBLE, activity.view(R.id.homeScreen).visibility)
    }

    @Test
    fun matificOpensTheAppOnlyWhenInstalled() {
        val activity = launchKiosk()
        activity.view(R.id.btnMatific).performClick()
        assertNull(nextStarted())
        assertEquals("Matific is not installed", ShadowToast.getTextOfLatestToast())

        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(KioskConfig.MATIFIC_PACKAGE)
        shadowOf(activity.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = KioskConfig.MATIFIC_PACKAGE; name = "MainActivity" }
        })
        activity.view(R.id.btnMatific).performClick()
        assertEquals(KioskConfig.MATIFIC_PACKAGE, nextStarted()!!.component!!.packageName)
    }

    private fun KioskActivity.pressBack() {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun backGoesBackInTheTabThenClosesItAtItsRoot() {
        val activity = launchKiosk()
        // On the home screen, back neither finishes the activity nor changes the screen.
        activity.pressBack()
        assertFalse(activity.isFinishing)
        assertEquals(View.VISIBLE, activity.view(R.id.homeScreen).visibility)

        val tab = activity.openPortal()
        // While the WebView can go back, back goes through its history: exactly one goBack call.
        shadowOf(tab).setCanGoBack(true)
        activity.pressBack()
        assertEquals(1, shadowOf(tab).goBackInvocations)

        shadowOf(tab).setCanGoBack(false)
        activity.pressBack()
        // At the WebView's history root, the activity asks the page to go back by script; the
        // reply "none" is a JSON string, hence the inner quotes, and with it the tab closes and
        // home shows.
        assertTrue(shadowOf(tab).lastEvaluatedJavascript.contains("window.history.back()"))
        shadowOf(tab).lastEvaluatedJavascriptCallback.onReceiveValue("\"none\"")
        assertEquals(View.VISIBLE, activity.view(R.id.homeScreen).visibility)
        assertTrue(shadowOf(tab).wasDestroyCalled())
    }

    @Test
    fun pageHistoryBackThatLeavesTheUrlClosesTheTabAfterHalfASecond() {
        val activity = launchKiosk()
        val tab = activity.openPortal()
        activity.onBackPressed()
        // The reply "back" keeps the tab up for 500 ms, and only then does home show.
        shadowOf(tab).lastEvaluatedJavascriptCallback.onReceiveValue("\"back\"")
        assertEquals(View.VISIBLE, activity.view(R.id.webviewScreen).visibility)
        idle(500)
        assertEquals(View.VISIBLE, activity.view(R.id.homeScreen).visibility)
    }

    /**
     * Taps the logo the given number of times, advancing gapMs after each tap, the last one
     * included.
     */
    private fun KioskActivity.tapLogo(times: Int, gapMs: Long = 100) = repeat(times) {
        view(R.id.imgLogo).performClick()
        idle(gapMs)
    }

    @Test
    fun sevenLogoTapsWithinFourSecondsOpenThePinDialog() {
        val activity = launchKiosk()
        // Six taps are one short. The 4000 ms pause keeps them from counting with later taps, and
        // seven taps 700 ms apart put the seventh 4200 ms after the first, beyond the four-second
        // window; seven taps 100 ms apart span 600 ms and open the dialog.
        activity.tapLogo(6)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        idle(4000)
        activity.tapLogo(7, gapMs = 700)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        activity.tapLogo(7)
        assertEquals("Admin Exit", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun rightPinExitsAndWrongPinStays() {
        val activity = launchKiosk()
        activity.tapLogo(7)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val pin = shadowOf(dialog).view as EditText

        // A wrong PIN clears the field, shows an error and keeps the dialog open without setting
        // adminExitInProgress.
        pin.setText("1111")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("", pin.text.toString())
        assertEquals("Incorrect PIN — try again", pin.error)
        assertTrue(dialog.isShowing)
        assertFalse(kioskService.adminExitInProgress)

        // The right PIN sets the companion's adminExitInProgress, which the service test shows
        // makes the service leave events alone, and then finishes the activity and closes the
        // dialog.
        pin.setText(KioskConfig.ADMIN_PIN)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(kioskService.adminExitInProgress)
        assertTrue(activity.isFinishing)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun bringToFrontReordersTheRunningKioskElseStartsANewTask() {
        // A running kiosk is set up first, and the starts from its own setup are cleared so only
        // bringToFront's start is read.
        val controller = Robolectric.buildActivity(KioskActivity::class.java).setup()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).clearNextStartedActivities()
        KioskActivity.bringToFront(app)
        val reorder = nextStarted()!!
        // While a kiosk exists, the intent carries exactly these two flags, without NEW_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP, reorder.flags)

        // Once the kiosk is destroyed, bringToFront starts a new KioskActivity with NEW_TASK
        // instead.
        controller.destroy()
        KioskActivity.bringToFront(app)
        val start = nextStarted()!!
        assertEquals(KioskActivity::class.java.name, start.component!!.className)
        assertTrue(start.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
