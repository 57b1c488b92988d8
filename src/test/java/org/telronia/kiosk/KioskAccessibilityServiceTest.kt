/*
 * Drives KioskAccessibilityService under Robolectric with hand-made accessibility and key events,
 * and checks when it collapses the notification shade, brings the kiosk activity back, or swallows
 * a key. Before each test connects a fresh service, state left over by earlier tests is cleared:
 * any running kiosk, queued activity starts and the admin-exit flag in the service's companion.
 * Timings are checked by advancing the main looper with idle and reading the next started intent.
 * One test also sends a boot broadcast to BootReceiver.
 */
package org.telronia.kiosk

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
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
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class KioskAccessibilityServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this reset
     * finishes before controller and service below are built and connected.
     */
    init {
        // No kiosk is running: one opened by an earlier test would be reordered instead of started.
        Robolectric.buildActivity(KioskActivity::class.java).setup().destroy()
        // Drops starts made during setup, so nextStarted() in a test sees only what that test
        // caused.
        shadowOf(app).clearNextStartedActivities()
        // The flag lives in the companion and outlives a single test, and the admin-exit test
        // leaves it true, which would make the service ignore every event.
        kioskService.adminExitInProgress = false
        // The tablet's home launcher, found through the HOME intent.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = LAUNCHER; name = "Home" } })
        // Runs main-looper tasks due within the next 3000 ms, so delayed work queued during setup
        // fires now and not inside a test's measured delays.
        idle(3000)
    }

    private val controller = Robolectric.buildService(KioskAccessibilityService::class.java).create()
    /**
     * create() only runs onCreate, so onServiceConnected is called by hand; it sets the info and
     * the running flag that the connect test checks.
     */
    private val service = controller.get().apply { onServiceConnected() }

    /**
     * Builds one event of the given type (a window-state change by default) with a package, a
     * class name and an optional text entry, then hands it straight to the service.
     */
    private fun event(pkg: String, className: String = "", text: String? = null,
                      type: Int = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
        service.onAccessibilityEvent(AccessibilityEvent(type).apply {
            packageName = pkg
            this.className = className
            if (text != null) this.text.add(text)
        })
    }

    /**
     * When nothing was started, this fails with a NullPointerException from the !! rather than
     * with an assertion message.
     */
    private fun assertKioskBroughtBack() = assertEquals(KioskActivity::class.java.name, nextStarted()!!.component!!.className)

    @Test
    fun bootStartsTheKioskInANewTaskAndOtherBroadcastsDoNot() {
        // The power-connected intent goes to the receiver directly and must start nothing; only
        // the boot broadcast sent below starts the kiosk.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_POWER_CONNECTED))
        assertNull(nextStarted())
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // sendBroadcast only queues delivery, and idle(0) runs the queue.
        idle(0)
        val start = nextStarted()!!
        assertEquals(KioskActivity::class.java.name, start.component!!.className)
        // Starting an activity from a receiver's context, which is not an activity, needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(start.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun connectSetsItsInfoAndRunningUntilInterruptOrDestroy() {
        // With no system connection getServiceInfo() answers null; setServiceInfo keeps it here.
        val info = ReflectionHelpers.getField<AccessibilityServiceInfo>(service, "mInfo")
        assertEquals(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED or AccessibilityEvent.TYPE_WINDOWS_CHANGED, info.eventTypes)
        assertEquals(AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS or
            AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS, info.flags)
        assertEquals(100L, info.notificationTimeout)
        assertEquals("\u2713 Kiosk protection active", ShadowToast.getTextOfLatestToast())
        assertTrue(kioskService.isRunning)
        // Both an interrupt and destroying a connected service must clear isRunning.
        service.onInterrupt()
        assertFalse(kioskService.isRunning)
        service.onServiceConnected()
        controller.destroy()
        assertFalse(kioskService.isRunning)
    }

    @Test
    fun notificationShadeIsCollapsedOnceInTwoSecondsAndTheKioskReturns() {
        // The first event matches by its text and the second by the QSPanel class; both come
        // within two seconds, so only one dismiss action is recorded.
        event("com.android.systemui", text = "Notification shade.")
        event("com.android.systemui", className = "com.android.systemui.qs.QSPanel")
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_DISMISS_NOTIFICATION_SHADE), shadowOf(service).globalActionsPerformed)
        // The kiosk comes back exactly 500 ms after the collapse: nothing at 499 ms, one start at
        // 500.
        idle(499)
        assertNull(nextStarted())
        idle(1)
        assertKioskBroughtBack()
        // By now 2000 ms have passed since the first collapse, so a new shade event is acted on,
        // raising the count to 2; a systemui event with other text right after it adds nothing.
        idle(1500)
        event("com.android.systemui", text = "Quick settings")
        assertEquals(2, shadowOf(service).globalActionsPerformed.size)
        event("com.android.systemui", text = "Clock")
        assertEquals(2, shadowOf(service).globalActionsPerformed.size)
    }

    @Test
    fun uninstallAndAppInfoScreensBringTheKioskBackAtOnce() {
        // The uninstaller, matched by class, and the App info page, matched by its text, bring the
        // kiosk back with no delay; a settings subpage with other text starts nothing.
        event("com.google.android.packageinstaller", "com.android.packageinstaller.UninstallerActivity")
        assertKioskBroughtBack()
        event("com.android.settings", "com.android.settings.SubSettings", "App info")
        assertKioskBroughtBack()
        event("com.android.settings", "com.android.settings.SubSettings", "Wi-Fi")
        assertNull(nextStarted())
    }

    @Test
    fun launcherReturnsAfter1500MsAndOtherAppsAfter800() {
        // Leaving for the home app brings the kiosk back at 1500 ms, and any other app at 800 ms,
        // each checked one millisecond early and then on time.
        event(LAUNCHER)
        idle(1499)
        assertNull(nextStarted())
        idle(1)
        assertKioskBroughtBack()

        event("com.example.game", text = "Time left: 2 min")
        idle(799)
        assertNull(nextStarted())
        idle(1)
        assertKioskBroughtBack()
    }

    @Test
    fun allowedPackagesAndKeyboardsCancelThePendingReturn() {
        event(LAUNCHER)
        event("com.touchtype.swiftkey", "android.widget.FrameLayout")
        // This plain app event schedules an 800 ms return of its own, so the allowed-package event
        // right after it must clear that return, and the text-field and Keyboard events after that
        // must not schedule a new one.
        event("com.example.game")
        event(KioskConfig.MATIFIC_PACKAGE, "com.slatescience.Matific.MainActivity")
        event("com.example.game", "android.widget.EditText")
        event("com.example.game", text = "Keyboard")
        idle(2000)
        assertNull(nextStarted())
    }

    @Test
    fun homeBackAndRecentsAreSwallowedAndVolumeOnlyOnLongPress() {
        // Sends only an ACTION_DOWN event, with flags set through changeFlags so that
        // FLAG_LONG_PRESS marks a held key; true means the service consumed it.
        fun key(code: Int, flags: Int = 0) =
            service.onKeyEvent(KeyEvent.changeFlags(KeyEvent(KeyEvent.ACTION_DOWN, code), flags))
        assertTrue(key(KeyEvent.KEYCODE_HOME))
        assertTrue(key(KeyEvent.KEYCODE_BACK))
        assertTrue(key(KeyEvent.KEYCODE_APP_SWITCH))
        // A held volume-up is swallowed, while a plain volume-down press and Enter are passed on.
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.FLAG_LONG_PRESS))
        assertFalse(key(KeyEvent.KEYCODE_VOLUME_DOWN))
        assertFalse(key(KeyEvent.KEYCODE_ENTER))
    }

    @Test
    fun duringAdminExitEventsAndKeysAreLeftAlone() {
        // With the flag set, no event leads to a global action or a start, even after 2000 ms, and
        // Home is passed on.
        kioskService.adminExitInProgress = true
        event("com.android.systemui", text = "Notification shade.")
        event("com.android.packageinstaller", "UninstallerActivity")
        event("com.example.game")
        idle(2000)
        assertTrue(shadowOf(service).globalActionsPerformed.isEmpty())
        assertNull(nextStarted())
        assertFalse(service.onKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME)))
    }

    private companion object {
        /**
         * This package is registered as the HOME handler in init, so events from it count as the
         * home screen.
         */
        const val LAUNCHER = "com.example.launcher"
    }
}
