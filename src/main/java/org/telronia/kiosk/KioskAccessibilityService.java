package org.telronia.kiosk;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

/**
 * KioskAccessibilityService
 *
 * Monitors window change events and brings the kiosk activity back to the
 * front if any other app/launcher steals focus.
 */
public final class KioskAccessibilityService extends AccessibilityService {

    // ------------------------------------------------------------------ companion
    public static final Companion Companion = new Companion();

    /**
     * Static accessors so other components can read and set the flags whether or not a service
     * instance exists.
     */
    public static final class Companion {
        private Companion() {}

        /** True while an admin exit is in progress — service stays passive. */
        public boolean getAdminExitInProgress() { return adminExitInProgress; }
        /**
         * While true, onAccessibilityEvent and onKeyEvent both return at once, so hardware keys
         * and other apps are left alone during exit.
         */
        public void setAdminExitInProgress(boolean v) { adminExitInProgress = v; }

        /** True if the accessibility service is currently connected. */
        public boolean isRunning() { return isRunning; }
    }

    private static boolean adminExitInProgress = false;
    private static boolean isRunning = false;
    /** "ime" as a whole word in an event's text, so that "time" does not match. */
    private static final Regex IME_WORD = new Regex("\\bime\\b");

    // ------------------------------------------------------------------ state
    private final Handler  handler    = new Handler(Looper.getMainLooper());
    /**
     * At most one delayed relaunch is tracked. Each new trigger removes the previous one before
     * posting, so a burst of events ends in a single bring-to-front.
     */
    private Runnable       pendingRelaunch;

    // Timestamp-based cooldown between drawer collapse attempts.
    private long lastDrawerCollapseTime = 0L;
    /**
     * With 2000 ms, a shade event 1500 ms after a collapse is ignored, and one 2100 ms after
     * triggers another collapse.
     */
    private final long drawerCollapseCooldownMs = 2000L;  // 2 second cooldown between collapse attempts

    // ------------------------------------------------------------------ packages we always unblock
    private final Set<String> allowedPackages = SetsKt.setOf(new String[]{
            "org.telronia.kiosk",         // this app
            "org.telronia.kiosk.debug",   // debug build variant
            KioskConfig.MATIFIC_PACKAGE,       // matific — must not be blocked
            "com.android.systemui",            // status bar, notification shade
            "com.android.settings",            // allow settings (needed for admin exit)
            "com.huawei.systemmanager",        // huawei system manager
            "com.huawei.systemui",             // huawei system UI
            "com.touchtype.swiftkey",          // common keyboard
            "com.google.android.inputmethod.latin", // Google keyboard
            "com.google.android.inputmethod",       // Google keyboard variants
            "com.samsung.android.honeyboard",  // samsung keyboard
            "com.huawei.inputmethod",          // huawei keyboard
            "com.android.inputmethod.latin",   // AOSP keyboard
            "com.lenovo.inputmethod",          // Lenovo/Zuk keyboard (ZUI)
            "com.zui.inputmethod",             // alternative Lenovo keyboard
            "android.inputmethodservice",      // generic IME service
            "com.google.android.permissioncontroller",  // permission dialogs
            "com.android.permissioncontroller",          // AOSP permission dialogs
            "com.lbe.security.miui",                    // MIUI security/permission manager
            "android",                                   // system-level dialogs
            "com.android.server.wm",                    // window manager overlays
            "com.android.internal.policy"               // system UI policy windows
    });

    // ──────────────────────────────────────────────────────────────────────
    // Class-prefix whitelist for keyboard/webview/text input components
    // that may not be caught by package name alone.
    // ──────────────────────────────────────────────────────────────────────
    private final List<String> allowedClassPrefixes = CollectionsKt.listOf(new String[]{
            "android.inputmethodservice",
            "com.google.android.inputmethod",
            "com.android.inputmethod",
            "com.touchtype.swiftkey",
            "com.huawei.inputmethod",
            "com.lenovo.inputmethod",
            "android.widget.EditText",         // text input fields
            "android.webkit.WebView"           // web view
    });

    // ──────────────────────────────────────────────────────────────────────
    // Launcher packages are queried from the PackageManager on first use and
    // cached, so any installed home app is detected.
    // ──────────────────────────────────────────────────────────────────────
    private final Lazy<Set<String>> launcherPackages = LazyKt.lazy(this::queryLauncherPackages);
    // ──────────────────────────────────────────────────────────────────────
    // LIFECYCLE
    // ──────────────────────────────────────────────────────────────────────

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        // Cleared again in both onInterrupt and onDestroy, so isRunning() is true only between
        // connect and either of those.
        isRunning = true;

        // These values replace whatever the service's XML configuration declared.
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // TYPE_WINDOW_STATE_CHANGED    = window changes
        // TYPE_WINDOWS_CHANGED         = window layer changes
        info.eventTypes        = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                               | AccessibilityEvent.TYPE_WINDOWS_CHANGED;
        info.feedbackType      = AccessibilityServiceInfo.FEEDBACK_GENERIC;

        // Key filtering is required for onKeyEvent().
        info.flags =
                AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS |
                        AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;

        // Events of one type are delivered at most once per 100 ms.
        info.notificationTimeout = 100L;

        setServiceInfo(info);
        Toast.makeText(this, "\u2713 Kiosk protection active", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Checked first so nothing is collapsed, relaunched or scheduled during admin exit.
        if (adminExitInProgress) return;

        int eventType = event.getEventType();
        boolean isWindowState   = eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        boolean isWindowsChanged = eventType == AccessibilityEvent.TYPE_WINDOWS_CHANGED;
        // Any other event type that still arrives is dropped.
        if (!isWindowState && !isWindowsChanged) return;

        CharSequence packageName = event.getPackageName();
        // Events without a package cannot be matched against any list below.
        if (packageName == null) return;
        String pkg = packageName.toString();
        if (StringsKt.isBlank(pkg)) return;

        CharSequence cn = event.getClassName();
        // A missing class name becomes "", so none of the class-prefix checks can match it.
        String className = cn != null ? cn.toString() : "";

        List<CharSequence> textList = event.getText();
        String text = "";
        if (textList != null) {
            CharSequence first = !textList.isEmpty() ? textList.get(0) : null;
            // Only the first text entry is used. Lowercasing with Locale.ROOT keeps the matching
            // independent of the device language.
            if (first != null) text = first.toString().toLowerCase(Locale.ROOT);
        }

        // ── Notification drawer detection ───────────────────
        // When the user opens the notification shade or QS panel we collapse
        // it immediately. Rate-limiting (collapseNotificationDrawer) ensures
        // we do not storm the system with repeated collapse calls.
        if (isNotificationDrawer(pkg, className, text)) {
            // The drawer check must run before the allow-list check; systemui is allow-listed and
            // would otherwise return there with no collapse.
            collapseNotificationDrawer();
            return;
        }


        // Also placed before the allow list because com.android.settings is allowed. The kiosk
        // returns immediately here, with no delay.
        if (!adminExitInProgress && isUninstallScreen(pkg, className, text)) {
            bringKioskToFront();
            return;
        }

        // Settings
        if (adminExitInProgress && pkg.equals("com.android.settings")) {
            return;
        }

        // From API 36, window-layer events stop here; only window-state changes reach the relaunch
        // logic below.
        if (Build.VERSION.SDK_INT >= 36 && isWindowsChanged) {
            return;
        }

        // If the window belongs to an allowed class (e.g. a text field or
        // keyboard), leave it alone.
        for (String prefix : allowedClassPrefixes) {
            // A match returns without touching pendingRelaunch, so a relaunch that is already
            // scheduled still runs.
            if (className.startsWith(prefix)) return;
        }

        // Keyboard-related events are also recognised by their text.
        if (text.contains("keyboard") || text.contains("input") || IME_WORD.containsMatchIn(text)) {
            return;
        }

        // A launcher came to the front: bring the kiosk back after a delay.
        if (getLauncherPackages().contains(pkg) && !pkg.startsWith("org.telronia.kiosk")) {
            if (pendingRelaunch != null) {
                handler.removeCallbacks(pendingRelaunch);
            }
            pendingRelaunch = new DelayedServiceAction(this, 1);
            // A new launcher event within 1500 ms replaces this one and restarts the delay.
            handler.postDelayed(pendingRelaunch, 1500L);
            return;
        }

        // We only bring the kiosk back if the event is from an un-whitelisted package.
        // If it's allowed, we cancel any pending relaunch and stop here.
        if (allowedPackages.contains(pkg)) {
            // An allowed package cancels a pending relaunch. For example, a keyboard opening
            // within 1500 ms of a launcher event keeps the current screen.
            if (pendingRelaunch != null) handler.removeCallbacks(pendingRelaunch);
            pendingRelaunch = null;
            return;
        }

        // Cancel any prior pending relaunch and start a new one
        if (pendingRelaunch != null) handler.removeCallbacks(pendingRelaunch);

        // Action 2 falls to the default branch in DelayedServiceAction. Any further event within
        // 800 ms cancels or replaces it.
        pendingRelaunch = new DelayedServiceAction(this, 2);
        handler.postDelayed(pendingRelaunch, 800L);
    }

    // ------------------------------------------------------------------ run by DelayedServiceAction

    public static void bringToFrontFromLauncher(KioskAccessibilityService service) {
        // Entry points for DelayedServiceAction's action codes; all three currently do the same
        // thing.
        service.bringKioskToFront();
    }

    public static void bringToFrontAfterDrawerCollapse(KioskAccessibilityService service) {
        service.bringKioskToFront();
    }

    public static void bringToFrontFromOtherApp(KioskAccessibilityService service) {
        service.bringKioskToFront();
    }

    // ------------------------------------------------------------------ bring Kiosk to foreground

    private void bringKioskToFront() {
        KioskActivity.Companion.bringToFront(this);
    }

    // ──────────────────────────────────────────────────────────────────────
    private void collapseNotificationDrawer() {
        // Uses wall-clock time. If the clock is set back, the difference goes negative and counts
        // as still inside the cooldown.
        long now = System.currentTimeMillis();
        if (now - lastDrawerCollapseTime < drawerCollapseCooldownMs) return; // cooldown check
        lastDrawerCollapseTime = now;
        // Android 12 added the dismiss action; before it, Back closes the shade.
        performGlobalAction(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? AccessibilityService.GLOBAL_ACTION_DISMISS_NOTIFICATION_SHADE
                : AccessibilityService.GLOBAL_ACTION_BACK);
        // Action 0 brings the kiosk forward 500 ms later. It is not stored in pendingRelaunch, so
        // later events never cancel it.
        handler.postDelayed(new DelayedServiceAction(this, 0), 500);
    }


    /**
     * Collects the package of every activity that answers the HOME intent. Repeats from one
     * package collapse in the set, and any exception gives an empty set, so the launcher branch
     * never fires.
     */
    private Set<String> queryLauncherPackages() {
        Set<String> set;
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(intent, 0);
            List<String> packages = new ArrayList<>(resolveInfos.size());
            for (ResolveInfo resolveInfo : resolveInfos) {
                packages.add(resolveInfo.activityInfo.packageName);
            }
            // Zero and one results get fixed-size sets; larger results keep the query's order.
            switch (packages.size()) {
                case 0:
                    set = SetsKt.emptySet();
                    break;
                case 1:
                    set = Collections.singleton(packages.get(0));
                    break;
                default:
                    set = new LinkedHashSet<>(MapsKt.mapCapacity(packages.size()));
                    for (String pkg : packages) {
                        set.add(pkg);
                    }
                    break;
            }
            return set;
        } catch (Exception e) {
            return SetsKt.emptySet();
        }
    }


    private Set<String> getLauncherPackages() {
        return launcherPackages.getValue();
    }


    /**
     * Only systemui events can count; a text match or a class match alone is enough.
     */
    private boolean isNotificationDrawer(String pkg, String className, String text) {
        if (!pkg.equals("com.android.systemui")) {
            return false;
        }

        boolean notificationText = StringsKt.contains(text, "notification", true) ||
                StringsKt.contains(text, "shade", true) ||
                StringsKt.contains(text, "quick setting", true) ||
                StringsKt.contains(text, "control center", true) ||
                text.equals("unlocked");

        boolean notificationClass = StringsKt.contains(className, "NotificationPanel", true) ||
                StringsKt.contains(className, "QSPanel", true) ||
                StringsKt.contains(className, "ShadeView", true) ||
                StringsKt.contains(className, "HwNotification", true);

        return notificationText || notificationClass;
    }

    // Determines if the current screen is an "Uninstall App" confirmation or App Info
    // page in device settings. Detection is by package plus class name or text.
    //
    // Blocked screens:
    //   - com.android.packageinstaller / com.google.android.packageinstaller /
    //     com.huawei.packageinstaller: uninstall activities of the package installer
    //   - com.android.settings / com.huawei.systemmanager / any settings package:
    //     App Info or uninstall pages, matched by class name or text
    private boolean isUninstallScreen(String pkg, String className, String text) {

        // For installer packages only the class name is checked, not the event text.
        switch (pkg) {
            case "com.android.packageinstaller":
            case "com.google.android.packageinstaller":
            case "com.huawei.packageinstaller":
                if (StringsKt.contains(className, "Uninstall", true)) {
                    return true;
                }
                break;
        }

        // The third condition extends the check beyond the two named packages.
        if (pkg.equals("com.android.settings") ||
                pkg.equals("com.huawei.systemmanager") ||
                StringsKt.contains(pkg, "settings", true)) {

            boolean uninstallText = StringsKt.contains(text, "uninstall", true) ||
                    StringsKt.contains(text, "app info", true) ||
                    StringsKt.contains(text, "application info", true) ||
                    StringsKt.contains(text, "telronia", true) ||
                    StringsKt.contains(text, "kiosk", true);

            boolean uninstallClass = StringsKt.contains(className, "InstalledAppDetails", true) ||
                    StringsKt.contains(className, "AppInfoDashboard", true) ||
                    StringsKt.contains(className, "UninstallActivity", true) ||
                    StringsKt.contains(className, "AppDetailActivity", true);

            // Either a text match or a class match alone is enough.
            if (uninstallText || uninstallClass) {
                return true;
            }

        }

        return false;
    }

    // ──────────────────────────────────────────────────────────────────────
    // KEY INTERCEPTION
    // Block HOME, BACK and RECENTS at the accessibility level.
    // ──────────────────────────────────────────────────────────────────────

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        // Returning false passes the key on to the system unchanged.
        if (adminExitInProgress) return false;

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HOME:           // HOME
            case KeyEvent.KEYCODE_BACK:           // BACK
            case KeyEvent.KEYCODE_APP_SWITCH:     // RECENTS
                // Returning true consumes the key, so it never reaches the system while exit is
                // not in progress.
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Consume only long presses of the volume keys.
                return event.isLongPress();
            default:
                return false;
        }
    }

    @Override
    public void onInterrupt() {
        // Only the flag is reset; callbacks already posted to the handler stay queued.
        isRunning = false;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
        handler.removeCallbacksAndMessages(null);
    }

}
