/*
 * Runs a locked-down full-screen kiosk with two screens: a home screen with buttons and a hidden
 * admin exit, and a portal screen that shows web pages in a stack of WebViews used as tabs.
 * Opening the portal or a page popup pushes a WebView onto tabStack and shows it through showTab,
 * which pauses every other tab. Back, window.close() and the close button pop tabs until none
 * remain, and then the home screen returns. Link navigations reported to shouldOverrideUrlLoading
 * are checked against ALLOWED_DOMAINS, and other schemes are handed to an installed app. Back
 * presses are swallowed, immersive mode and edge-swipe exclusion are reapplied on focus, and the
 * shared adminExitInProgress flag is cleared on create and resume and set only just before a
 * PIN-confirmed finishAffinity.
 */
package org.telronia.kiosk

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ComponentCallbacks2
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.os.PowerManager
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.view.WindowInsets
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import android.window.OnBackInvokedDispatcher
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.telronia.kiosk.databinding.ActivityKioskBinding

class KioskActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any setup call runs; every screen, button, container, indicator and
     * progress bar below is reached through it.
     */
    private lateinit var binding: ActivityKioskBinding

    /**
     * True while the WebView screen is visible; showPortalScreen and showHomeScreen are its only
     * writers, and back handling acts only while it is set.
     */
    private var isPortalMode = false

    // The setup dialog on screen, so that a further resume does not stack a second one
    private var accessibilityPrompt: AlertDialog? = null

    // 7 taps on the logo within 4 seconds opens the PIN dialog
    private var tapCount = 0
    /**
     * Time of the first tap in the current run, not the latest tap, so the 4-second window is
     * measured from where the run began.
     */
    private var firstTapTime = 0L
    private val tapRequired = 7
    private val tapWindowMs = 4000L

    // ── Multi-tab WebView support ─────────────────────────────────────────
    // Stack of open WebViews — active tab is always shown
    private val tabStack = mutableListOf<WebView>()
    /**
     * Index into tabStack of the visible tab; it becomes tabStack.lastIndex whenever a tab is
     * pushed and is moved by showTab. closeAllTabsAndShowHome leaves it unchanged while the stack
     * is empty, which is why readers fetch the tab with getOrNull.
     */
    private var activeTab = 0
    // ─────────────────────────────────────────────────────────────────────

    companion object {
        /**
         * Start page opened when the portal is entered with no tabs; its host is listed in
         * ALLOWED_DOMAINS.
         */
        private const val DEFAULT_URL = "https://portal.vendor.example/"
        /**
         * Request code that links the RECORD_AUDIO request made in onPermissionRequest to the
         * check in onRequestPermissionsResult.
         */
        private const val MICROPHONE_PERMISSION_REQUEST = 1001
        /**
         * Log tags: TAG for isAllowed parse failures, TAG_BLOCKED for refused navigations,
         * TAG_ERROR for load and launch errors.
         */
        private const val TAG = "KioskWebView"
        private const val TAG_BLOCKED = "KioskBLOCKED"
        private const val TAG_ERROR = "KioskERROR"

        // The service's Java Companion; read through a value, as Kotlin takes the bare name for its class
        private val serviceFlags = KioskAccessibilityService.Companion

        // Current instance, used by bringToFront() to reuse a running activity
        private var instance: KioskActivity? = null

        /**
         * Moves the running kiosk activity to the foreground if it is still alive,
         * otherwise starts it in a new task.
         */
        fun bringToFront(context: Context) {
            // Read once into a local so that the checks and the call below all see the same
            // instance.
            val i = instance
            if (i != null && !i.isFinishing && !i.isDestroyed) {
                // A live instance is reused rather than a second kiosk activity being created.
                i.moveOwnTaskToFront()
            } else {
                // No usable instance (never created, finishing or destroyed). NEW_TASK is required
                // because context may not be an activity, and REORDER_TO_FRONT brings an existing
                // KioskActivity in the task forward instead of stacking another.
                context.startActivity(Intent(context, KioskActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                })
            }
        }

        @JvmStatic
        fun onMatificClick(activity: KioskActivity, view: View) {
            // getLaunchIntentForPackage returns null when the package in
            // KioskConfig.MATIFIC_PACKAGE is absent or has no launcher entry; that case is
            // reported with a toast instead of a crash.
            val launchIntent = activity.packageManager.getLaunchIntentForPackage(KioskConfig.MATIFIC_PACKAGE)
            if (launchIntent != null) {
                activity.startActivity(launchIntent)
            } else {
                Toast.makeText(activity, "Matific is not installed", Toast.LENGTH_SHORT).show()
            }
        }

        @JvmStatic
        fun onPortalClick(activity: KioskActivity, view: View): Unit = with(activity) {
            showPortalScreen()
            // Only open the portal if no tabs are already open
            if (tabStack.isEmpty()) {
                openNewTab(DEFAULT_URL)
            }
        }

        /**
         * Same path that back takes once the last tab has no history left: every WebView is
         * destroyed and the home screen returns.
         */
        @JvmStatic
        fun onCloseClick(activity: KioskActivity, view: View) = activity.closeAllTabsAndShowHome()

        @JvmStatic
        fun onPinSubmit(input: EditText, dialog: AlertDialog, activity: KioskActivity, view: View): Unit = with(activity) {
            // Compared as plain text with KioskConfig.ADMIN_PIN. The dialog is dismissed before
            // exitKiosk sets the exit flag and finishes this activity and those below it with the
            // same affinity.
            if (input.text.toString() == KioskConfig.ADMIN_PIN) {
                dialog.dismiss()
                exitKiosk()
            } else {
                // The field is cleared and the error is shown both inline on the EditText and as a
                // toast.
                input.text.clear()
                input.error = "Incorrect PIN — try again"
                Toast.makeText(this, "Incorrect PIN", Toast.LENGTH_SHORT).show()
                // Dialog stays open on wrong PIN
            }
        }

        @JvmStatic
        fun onScriptResult(activity: KioskActivity, wv: WebView, pageUrl: String?, result: String?): Unit = with(activity) {
            // evaluateJavascript hands back the script's value as JSON, so a string arrives
            // quoted: "none" becomes none after trim('"'). A null result becomes the empty string
            // and takes the 'back' branch below.
            val action = result?.trim('"') ?: ""
            if (action == "none") {
                // No JS history left — this is the root page of the tab
                if (tabStack.size > 1) {
                    closeActiveTab()
                } else {
                    closeAllTabsAndShowHome()
                }
            } else {
                // 'back' — confirm URL actually changed before trusting it
                wv.postDelayed({
                    if (wv.url == pageUrl) {
                        // URL did not change despite success signal — close tab
                        if (tabStack.size > 1) closeActiveTab()
                        else closeAllTabsAndShowHome()
                    }
                }, 500)
            }
        }

        /**
         * Hosts that a link navigation may reach. isAllowed accepts a host equal to an entry or
         * ending in "." plus the entry, so a parent entry also admits its subdomains. For example,
         * learn.mindspark.in matches both itself and mindspark.in, while notmindspark.in matches
         * neither, because it does not end in ".mindspark.in". Entries must be lowercase, because
         * hosts are lowercased before comparing.
         */
        private val ALLOWED_DOMAINS = setOf(
            "portal.vendor.example",
            "vendor.example",
            // ── Matific ──
            "matific.com",
            "www.matific.com",
            // ── Sign-in providers ──
            "accounts.google.com",
            "login.microsoftonline.com",
            "microsoft.com",
            "microsoftonline.com",
            "sts.windows.net",
            "login.live.com",
            // ── 3P Learning ──
            "3plearning.com",
            // ── Reading.com ──
            "reading.com",
            // ── Reflective Learning ──
            "reflectivelearning.co.za",
            "lm.r.appsoft.com",
            "lm.r.appspot.com",
            // ── Lexia ──
            "lexiacore5.com",
            // ── Mindspark ──
            "mindspark.in",
            "learn.mindspark.in",
            // ── Amira Learning ──
            "amiralearning.com",
            "amira.cloud",
            "lti-auth.prod.amira.cloud",
            "home.app.amiralearning.com",
            // ── TaoEducation ──
            "taocloud.org",
            // ── Reading Eggs ──
            "readingeggs.co.za",
            "readingeggs.com",
            "readingeggspress.com",
            "student.readingeggspress.com",
            "static.readingeggs.com",
            "content-assets.static.readingeggs.com",
            // ── Fast Phonics ──
            "fastphonics.com",
            "api.fastphonics.com",
            // ── 3P Learning sub-domains ──
            "student.3plearning.com",
            // ── Lexia sub-domains ──
            "lexiapowerup.com",
            "www.lexiapowerup.com",
            // ── AWS ──
            "execute-api.us-east-2.amazonaws.com",
            "execute-api.us-east-1.amazonaws.com",
            "amazonaws.com",
            // ── Tracking / analytics / CDN ──
            "wzrkt.com",
            "maillist-manage.in",
            "ma.zoho.in",
            "cdn.mxpnl.com",
            "d2r1yp2w7bby2u.cloudfront.net",
            "d2tl1spkm4qpax.cloudfront.net",
            "fonts.googleapis.com",
            "fonts.gstatic.com",
            "cdnjs.cloudflare.com",
            "ajax.aspnetcdn.com",
            "cdn.jsdelivr.net",
            "cdnjs.com",
            "www.googletagmanager.com",
            "analytics.google.com",
            "www.google-analytics.com",
            "southafricanorth-1.in.applicationinsights.azure.com",
            "js.monitor.azure.com",
        )
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Lifecycle
    // ─────────────────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Published first so that bringToFront can reuse this activity; onDestroy clears it only
        // while it still points here.
        instance = this

        // Registered before the content view is set; it has no effect below API 33 or from API 36
        // up.
        blockBackGesture()

        // Cleared at every start so that a true value left by an earlier admin exit does not carry
        // into this session; only exitKiosk sets it.
        serviceFlags.adminExitInProgress = false

        // The binding must exist before the setup calls below, each of which reaches its views
        // through it.
        binding = ActivityKioskBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupImmersiveMode()
        setupKeyboardInsetListener()

        setupButtons()

        setupAdminExit()

        // Runs once per creation, not on every resume; the system dialog opens only while the app
        // is not yet exempt.
        requestBatteryOptimizationExemption()
    }

    override fun onResume() {
        super.onResume()
        // Re-set on each resume, because onCreate does not run again when this same activity comes
        // back from Settings or another app.
        instance = this
        serviceFlags.adminExitInProgress = false
        setupImmersiveMode()

        // Checked on every resume, so the setup dialog returns until the service is enabled;
        // showAccessibilityPrompt skips it when one is already showing.
        if (!isAccessibilityServiceEnabled()) {
            showAccessibilityPrompt()
        }
    }

    override fun onDestroy() {
        // Clears the static reference only if it still points here, so a newer instance registered
        // in its own onCreate is not lost when an older one is destroyed later.
        if (instance === this) instance = null
        // Destroy all WebViews cleanly
        tabStack.forEach { it.destroy() }
        tabStack.clear()
        super.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // clearCache(false) drops each tab's in-memory cache but keeps the disk files, so memory
        // is freed without forcing network refetches.
        tabStack.forEach { it.clearCache(false) }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // TRIM_MEMORY_MODERATE and the higher COMPLETE level trigger the same in-memory cache
        // drop; lower levels such as UI_HIDDEN and BACKGROUND do nothing here.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            tabStack.forEach { it.clearCache(false) }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus comes back after dialogs, the keyboard or system panels, which may have brought
        // the bars back; by then the decor view has its laid-out size, which blockEdgeSwipes
        // reads.
        if (hasFocus) {
            setupImmersiveMode() // re-apply immersive mode on every focus gain

            // Re-register gesture exclusion zones on every focus gain
            blockEdgeSwipes()
        }
    }

    /**
     * super.onBackPressed() is never called, and that is what keeps the default finish from
     * happening on a back press.
     */
    override fun onBackPressed() {
        // When on portal screen, intercept back to go back in WebView instead of exiting
        if (isPortalMode) {
            handleWebBack()
        }
        // Always swallow — never reaches the tablet to exit the app
    }


    /** Brings this activity's task to the front (REORDER_TO_FRONT | SINGLE_TOP). */
    fun moveOwnTaskToFront() {
        // Started from the activity itself, so no NEW_TASK flag is needed; SINGLE_TOP delivers to
        // the running top instance instead of creating another.
        val intent = Intent(this, KioskActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
    }

    private fun handleWebBack() {
        // A missing active tab, whether from an empty stack or a stale index, falls back to the
        // home screen.
        val wv = tabStack.getOrNull(activeTab) ?: run {
            closeAllTabsAndShowHome()
            return
        }
        // The WebView's own back-forward list is used first; the page's script history is asked
        // only when that list has no earlier entry.
        if (wv.canGoBack()) wv.goBack()
        else {
            val pageUrl = wv.url
            // Ask the page to go back in its own JS history. If it reports there
            // is nothing to go back to, close the tab. Otherwise check after 500ms
            // whether the URL changed; if not, close the tab.
            wv.evaluateJavascript(
                "window.history.length > 1 ? (window.history.back(), 'back') : 'none'",
                ScriptResultCallback(wv, pageUrl, this)
            )
        }
    }

    // ─────────────────────────────────────────────────────────
    //  Immersive full-screen
    // ─────────────────────────────────────────────────────────

    @Suppress("DEPRECATION")
    private fun setupImmersiveMode() {
        // Exactly API 29 uses the deprecated systemUiVisibility flags, where IMMERSIVE_STICKY lets
        // a swipe show the bars briefly before they hide again. Every other level takes the
        // insetsController branch.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            // Android 10: use the legacy system UI flags
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                )
        } else {
            // window.insetsController can be null before the window is attached; in that case
            // nothing is hidden now, and onWindowFocusChanged applies it again later.
            val controller = window.insetsController
            controller?.apply {
                hide(WindowInsets.Type.statusBars())
                hide(WindowInsets.Type.navigationBars())
                WindowInsetsHelper.setSwipeBarsBehavior(this)
            }
        }
    }

    // ─────────────────────────────────────────────────────────
    //  Keyboard inset listener — pads the root view's bottom by the
    //  keyboard height (or the navigation bar height when hidden)
    // ─────────────────────────────────────────────────────────
    private fun setupKeyboardInsetListener() {
        val rootView = binding.root
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { view, insets ->
            val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
            val navInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            // The keyboard height wins whenever the keyboard is open. For example, IME bottom 840
            // px with navigation bar 48 px gives padding 840, while IME 0 gives 48. Left, top and
            // right padding are kept as they are.
            val bottom = if (imeInsets.bottom > 0) imeInsets.bottom else navInsets.bottom
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, bottom)
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
    }

    // ─────────────────────────────────────────────────────────
    //  Button setup
    // ─────────────────────────────────────────────────────────
    private fun setupButtons() {
        // Each button gets a KioskClickListener holding this activity and its own index: 0 for
        // btnMatific, 1 for btnPortal, 2 for btnClose. A new button needs an index that matches
        // what that class expects.
        binding.btnMatific.setOnClickListener(KioskClickListener(this, 0))
        binding.btnPortal.setOnClickListener(KioskClickListener(this, 1))
        binding.btnClose.setOnClickListener(KioskClickListener(this, 2))
    }

    private fun showPortalScreen() {
        // The mode flag changes together with the visibility, so back handling always matches the
        // screen the user sees.
        isPortalMode = true
        binding.homeScreen.visibility = View.GONE
        binding.webviewScreen.visibility = View.VISIBLE
    }

    private fun showHomeScreen() {
        isPortalMode = false
        binding.homeScreen.visibility = View.VISIBLE
        binding.webviewScreen.visibility = View.GONE
    }

    // ─────────────────────────────────────────────────────────
    //  Admin exit: 7-tap logo + PIN
    // ─────────────────────────────────────────────────────────
    private fun setupAdminExit() {
        binding.imgLogo.setOnClickListener { onLogoTap() }
    }

    private fun onLogoTap() {
        val now = System.currentTimeMillis()
        // A run starts on the first tap, or when more than tapWindowMs has passed since the run
        // began. Taps at 0, 600, 1200, 1800, 2400, 3000 and 3600 ms reach 7 inside the window, but
        // a tap at 4001 ms after a first tap at 0 restarts the count at 1.
        if (tapCount == 0 || now - firstTapTime > tapWindowMs) {
            tapCount = 1
            firstTapTime = now
        } else {
            tapCount++
        }
        if (tapCount >= tapRequired) {
            // Reset before the dialog opens, so the next tap starts a new run instead of reopening
            // the dialog at once.
            tapCount = 0
            showPinDialog()
        }
    }

    private fun showPinDialog() {
        val input = EditText(this).apply {
            // Numeric password variation gives a number keypad and masks the digits as they are
            // typed.
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                    android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = "Enter admin PIN"
            requestFocus() // auto-focus so keyboard opens immediately
        }

        // Cancel's null listener still dismisses the dialog by default; only the positive button
        // is replaced after show.
        val dialog = AlertDialog.Builder(this)
            .setTitle("Admin Exit")
            .setMessage("Enter PIN to exit kiosk mode")
            .setView(input)
            .setPositiveButton("Confirm", null) // null here — we override below to prevent auto-dismiss
            .setNegativeButton("Cancel", null)
            .create()

        // Tell Android to resize the dialog window when the keyboard appears
        // so the dialog stays above it and does not get pushed behind it
        dialog.window?.setSoftInputMode(
            android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                    android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
        )

        // getButton returns the button only once the dialog has been shown, which is why the
        // listener is attached inside this callback and not before show().
        dialog.setOnShowListener {
            // Override the positive button AFTER show so we control dismiss behaviour
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(PinSubmitListener(dialog, input, this))

            // Re-request focus and keyboard after the dialog fully appears
            input.requestFocus()
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            // SHOW_IMPLICIT asks for the keyboard as a response to focus rather than as an
            // explicit user request.
            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
        }

        dialog.show()
    }

    private fun exitKiosk() {
        // Set before finishAffinity, so the flag is already true while the activities close;
        // onCreate and onResume clear it again if the kiosk comes back.
        serviceFlags.adminExitInProgress = true
        finishAffinity()
    }

    private fun requestBatteryOptimizationExemption() {
        // Any failure, such as no activity handling the request intent, is swallowed, and the
        // kiosk keeps running without the exemption.
        try {
            val pm = getSystemService(PowerManager::class.java)
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    // The package: URI names this app as the subject of the exemption request.
                    data = Uri.parse("package:$packageName")
                }
                startActivity(intent)
            }
        } catch (_: Exception) {}
    }

    // ─────────────────────────────────────────────────────────
    //  Accessibility service check

    private fun isAccessibilityServiceEnabled(): Boolean {
        val serviceName = ComponentName(this, KioskAccessibilityService::class.java)
        // ENABLED_ACCESSIBILITY_SERVICES is a colon-separated list of flattened component names. A
        // null setting means no services are enabled, which returns false.
        val enabled = Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: return false
        val splitter = TextUtils.SimpleStringSplitter(':').apply { setString(enabled) }
        for (entry in splitter) {
            try {
                // Each entry is compared as a ComponentName, so the short form pkg/.Svc, which
                // unflattens to pkg/pkg.Svc, matches the same as the full class form. A malformed
                // entry yields null and fails the comparison, and the catch keeps one bad entry
                // from ending the scan.
                val component = ComponentName.unflattenFromString(entry)
                if (component == serviceName) return true
            } catch (_: Exception) {}
        }
        return false
    }

    private fun showAccessibilityPrompt() {
        if (accessibilityPrompt?.isShowing == true) return
        // Not cancelable, so Open Settings is the only way out. Its click dismisses the dialog and
        // leaves the app, and the next onResume shows it again if the service is still off.
        accessibilityPrompt = AlertDialog.Builder(this)
            .setTitle("One-time Setup Required")
            .setMessage(
                "To lock this device in kiosk mode, you need to enable " +
                    "the \"Classroom Tablet\" accessibility service.\n\n" +
                    "Tap OK to open Accessibility Settings, then:\n" +
                    "1. Tap \"Classroom Tablet\"\n" +
                    "2. Toggle the switch ON\n" +
                    "3. Confirm the permission\n\n" +
                    "Return here when done."
            )
            .setCancelable(false)
            .setPositiveButton("Open Settings") { _, _ ->
                startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            }
            .show()
    }

    // ─────────────────────────────────────────────────────────
    //  Multi-tab WebView management
    // ─────────────────────────────────────────────────────────

    @SuppressLint("SetJavaScriptEnabled")
    private fun openNewTab(url: String): WebView {
        // These settings match the ones in onCreateWindow. Multiple-window support together with
        // automatic window opening routes window.open() to KioskWebChromeClient.onCreateWindow,
        // which turns popups into tabs.
        val wv = WebView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                loadWithOverviewMode = true
                useWideViewPort = true
                setSupportMultipleWindows(true)
                javaScriptCanOpenWindowsAutomatically = true
                cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
                displayZoomControls = false
                builtInZoomControls = false
                textZoom = 100
            }
            webViewClient = KioskWebViewClient()
            webChromeClient = KioskWebChromeClient()
            CookieManager.getInstance().setAcceptCookie(true)
            // setAcceptCookie acts on the process-wide CookieManager; only the third-party cookie
            // setting is tied to this particular WebView.
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
        }

        // Add to stack and make it active
        tabStack.add(wv)
        activeTab = tabStack.lastIndex
        binding.webviewContainer.addView(wv)
        // showTab resumes this tab and hides, pauses and clears the in-memory cache of every
        // earlier tab.
        showTab(activeTab)

        // Force a layout pass after adding the new WebView
        wv.bringToFront()
        binding.webviewContainer.requestLayout()
        binding.webviewContainer.invalidate()

        // about:blank opens an empty tab without loading anything.
        if (url != "about:blank") {
            // Lexia pages get the tablet User-Agent from the first request
            val host = try {
                Uri.parse(url).host?.lowercase() ?: ""
            } catch (_: Exception) { "" }
            val lexiaDomains = listOf("lexiapowerup.com", "lexiacore5.com")
            if (lexiaDomains.any { host == it || host.endsWith(".$it") }) {
                wv.settings.userAgentString =
                    "Mozilla/5.0 (Linux; Android 10; Tablet) " +
                            "AppleWebKit/537.36 (KHTML, like Gecko) " +
                            "Chrome/124.0.0.0 Safari/537.36"
            }
            // Loaded with loadUrl, so this first URL does not pass through
            // shouldOverrideUrlLoading or the ALLOWED_DOMAINS check.
            wv.loadUrl(url)
        }
        updateTabIndicator()
        return wv
    }

    /**
     * Walks the whole stack: only the tab at index is made visible with its timers and page
     * resumed, and every other tab is hidden and paused. It also sets activeTab and refreshes the
     * indicator, so callers need not do either.
     */
    private fun showTab(index: Int) {
        tabStack.forEachIndexed { i, wv ->
            if (i == index) {
                wv.visibility = View.VISIBLE
                wv.resumeTimers()
                wv.onResume()
            } else {
                wv.visibility = View.GONE
                wv.onPause()
                wv.pauseTimers()
                wv.clearCache(false) // false = keep disk cache files
            }
        }
        activeTab = index
        updateTabIndicator()
    }

    private fun closeActiveTab() {
        // With one tab or none, the whole portal closes instead, so the last tab is never removed
        // while the portal screen stays up.
        if (tabStack.size <= 1) {
            closeAllTabsAndShowHome()
            return
        }
        val toClose = tabStack.removeAt(activeTab)
        binding.webviewContainer.removeView(toClose)
        toClose.destroy()
        // Switch to previous tab
        val newActive = (activeTab - 1).coerceAtLeast(0)
        showTab(newActive)
    }

    private fun closeAllTabsAndShowHome() {
        // Each WebView is removed from the container before destroy(). activeTab keeps its old
        // value and is reset by the next openNewTab.
        tabStack.forEach {
            binding.webviewContainer.removeView(it)
            it.destroy()
        }
        tabStack.clear()
        showHomeScreen()
    }

    private fun updateTabIndicator() {
        val count = tabStack.size
        // The indicator is hidden when there is a single tab. With activeTab 1 out of 3 tabs,
        // R.string.tab_indicator receives 2 and 3.
        binding.tabIndicator.visibility = if (count > 1) View.VISIBLE else View.GONE
        // %1 = active position (1-based), %2 = total count
        binding.tabIndicator.text = getString(R.string.tab_indicator, activeTab + 1, count)
    }

    // ─────────────────────────────────────────────────────────
    //  WebView callbacks
    // ─────────────────────────────────────────────────────────
    inner class KioskWebChromeClient : WebChromeClient() {

        // Called when a tab wants to open a popup
        // Net effect: the popup opens as a new tab instead.
        @SuppressLint("SetJavaScriptEnabled")
        override fun onCreateWindow(
            view: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message
        ): Boolean {
            // Create a new WebView for the popup
            val newWebView = WebView(this@KioskActivity).apply {
                // Same settings as openNewTab, so a popup tab can open further popups of its own.
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    databaseEnabled = true
                    loadWithOverviewMode = true
                    useWideViewPort = true
                    setSupportMultipleWindows(true)
                    javaScriptCanOpenWindowsAutomatically = true
                    cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
                    displayZoomControls = false
                    builtInZoomControls = false
                    textZoom = 100
                }
                webViewClient = KioskWebViewClient()
                webChromeClient = KioskWebChromeClient()
                CookieManager.getInstance().setAcceptCookie(true)
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
            }

            // If this popup is from a Lexia page, apply the UA override immediately
            val parentUrl = view.url?.lowercase() ?: ""
            // Matched by substring anywhere in the opener's whole URL string, path and query
            // included, unlike the host-based checks used elsewhere.
            val isLexiaParent = listOf("lexiapowerup.com", "lexiacore5.com")
                .any { parentUrl.contains(it) }
            if (isLexiaParent) {
                newWebView.settings.userAgentString =
                    "Mozilla/5.0 (Linux; Android 10; Tablet) " +
                            "AppleWebKit/537.36 (KHTML, like Gecko) " +
                            "Chrome/124.0.0.0 Safari/537.36"
            }

            // Add to stack and show it
            tabStack.add(newWebView)
            activeTab = tabStack.lastIndex
            binding.webviewContainer.addView(newWebView)
            // The tab is pushed and shown before the transport is wired, so the popup's content
            // arrives in a view that is already visible.
            showTab(activeTab)

            // Force a layout pass before returning true
            newWebView.bringToFront()
            binding.webviewContainer.requestLayout()
            binding.webviewContainer.invalidate()

            updateTabIndicator()

            // Wire up the transport so the new WebView actually receives the popup content
            val transport = resultMsg.obj as android.webkit.WebView.WebViewTransport
            transport.webView = newWebView
            resultMsg.sendToTarget()

            return true
        }

        // Called when a tab closes itself via window.close()
        override fun onCloseWindow(window: WebView) {
            // WebViews that are not in the stack are ignored.
            val index = tabStack.indexOf(window)
            if (index >= 0) {
                tabStack.removeAt(index)
                binding.webviewContainer.removeView(window)
                window.destroy()
                // Switch to previous tab
                activeTab = (activeTab - 1).coerceAtLeast(0)
                showTab(activeTab)
            }
        }

        override fun onPermissionRequest(request: PermissionRequest) {
            val grantedResources = mutableListOf<String>()

            // RESOURCE_VIDEO_CAPTURE is added without a runtime check, while audio is added only
            // if RECORD_AUDIO is already held; otherwise the system prompt is started and this
            // request gets no audio. A request for audio and video without the microphone
            // permission therefore grants video only. Other resource types are skipped.
            for (resource in request.resources) {
                when (resource) {
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE -> {
                        if (ContextCompat.checkSelfPermission(
                                this@KioskActivity,
                                android.Manifest.permission.RECORD_AUDIO
                            ) == PackageManager.PERMISSION_GRANTED
                        ) {
                            grantedResources.add(resource)
                        } else {
                            ActivityCompat.requestPermissions(
                                this@KioskActivity,
                                arrayOf(android.Manifest.permission.RECORD_AUDIO),
                                MICROPHONE_PERMISSION_REQUEST
                            )
                        }
                    }
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE -> {
                        grantedResources.add(resource)
                    }
                }
            }

            // When nothing was granted, the request is left neither granted nor denied.
            if (grantedResources.isNotEmpty()) {
                request.grant(grantedResources.toTypedArray())
            }
        }

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            // A single progress bar serves every tab; it is shown below 100 and hidden at 100.
            binding.progressBar.apply {
                visibility = if (newProgress < 100) View.VISIBLE else View.GONE
                progress = newProgress
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // On a grant, the active tab is reloaded so its page asks again and onPermissionRequest
        // can now include audio; a denial leaves the page as it is.
        if (requestCode == MICROPHONE_PERMISSION_REQUEST) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                tabStack.getOrNull(activeTab)?.reload()
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun blockBackGesture() {
        // Registered only from API 33 up to, but not including, 36. The callback consumes the back
        // gesture, so the system does not finish the activity, and outside portal mode the gesture
        // does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            Build.VERSION.SDK_INT < 36) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT
            ) {
                // intercept system-level back gesture on Android 13+
                // Routes through handleWebBack() the same as onBackPressed()
                if (isPortalMode) handleWebBack()
            }
        }
    }

    private fun blockEdgeSwipes() {
        // Uses the decor view's current size, which is why this runs on focus gain after layout; a
        // decor of zero size gives empty rectangles.
        val width = window.decorView.width
        val height = window.decorView.height
        val exclusionZone = 50

        // Strips 50 pixels wide, not dp, along the left and right edges. A 1200x1920 decor gives
        // Rect(0,0,50,1920) and Rect(1150,0,1200,1920).
        val leftZone = Rect(0, 0, exclusionZone, height)
        val rightZone = Rect(width - exclusionZone, 0, width, height)

        window.decorView.systemGestureExclusionRects = listOf(leftZone, rightZone)
    }

    inner class KioskWebViewClient : WebViewClient() {

        private fun reloadPage(view: WebView) {
            view.reload()
        }

        /**
         * Runs whenever any tab finishes a page; the injected script checks a window flag, so a
         * repeat finish in the same document adds nothing.
         */
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            updateTabIndicator()
            injectKeyboardScrollFix(view)
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            val url = request.url.toString()
            val description = error.description.toString()
            val errorCode = error.errorCode

            if (request.isForMainFrame) {
                // Main-frame error code -105 gets a reload after one second instead of the error
                // page; view.postDelayed ties that retry to this particular WebView.
                if (errorCode == -105) {
                    android.util.Log.w(TAG_ERROR, "Renderer process killed (OOM) — reloading: $url")
                    view.postDelayed({ reloadPage(view) }, 1_000)
                    return
                }
                android.util.Log.e(TAG_ERROR, "Page load error [$errorCode] $description — URL: $url")
                // Any other main-frame failure replaces the page with buildErrorPage's HTML, while
                // sub-resource failures below are only logged.
                view.loadDataWithBaseURL(null, buildErrorPage(description), "text/html", "UTF-8", null)
            } else {
                android.util.Log.w(TAG_ERROR, "Sub-resource error [$errorCode] $description — URL: $url")
            }
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            val url = request.url.toString()
            // Favicon 403 and 404 responses are skipped to keep the log quiet; other HTTP errors
            // are only logged, and the page stays as it is.
            if (url.endsWith("favicon.ico") && errorResponse.statusCode in listOf(403, 404)) return
            android.util.Log.w(TAG_ERROR, "HTTP ${errorResponse.statusCode} — URL: $url")
        }

        /**
         * Always returns true, so the WebView never loads a non-web URL itself. The intent starts
         * only if some app resolves it; otherwise the link is dropped with no message.
         */
        private fun handleNonHttpScheme(url: String): Boolean {
            return try {
                val intent = android.content.Intent(
                    android.content.Intent.ACTION_VIEW,
                    android.net.Uri.parse(url)
                )
                if (intent.resolveActivity(packageManager) != null) {
                    startActivity(intent)
                }
                true
            } catch (e: Exception) {
                android.util.Log.e(TAG_ERROR, "Failed to launch native app for: $url", e)
                true
            }
        }

        override fun shouldInterceptRequest(
            view: WebView,
            request: WebResourceRequest
        ): WebResourceResponse? {
            return super.shouldInterceptRequest(view, request)
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            val scheme = request.url.scheme

            // The scheme is checked first: links such as mailto: or intent: go to
            // handleNonHttpScheme and never reach the allow-list.
            val isInternetLink = scheme == "https" || scheme == "http"
            if (!isInternetLink) return handleNonHttpScheme(url)

            // ── User-Agent swap for navigations ──────────────────────────────────
            // Lexia hosts get the tablet User-Agent; any other host gets the
            // default User-Agent back if the tablet one is still set.
            val redirectHost = try {
                request.url.host?.lowercase() ?: ""
            } catch (e: Exception) { "" }

            val lexiaDomains = listOf("lexiapowerup.com", "lexiacore5.com")
            val isLexiaRedirect = lexiaDomains.any { redirectHost == it || redirectHost.endsWith(".$it") }
            val defaultUA = WebSettings.getDefaultUserAgent(view.context)
            val tabletUA = "Mozilla/5.0 (Linux; Android 10; Tablet) " +
                    "AppleWebKit/537.36 (KHTML, like Gecko) " +
                    "Chrome/124.0.0.0 Safari/537.36"

            // The tablet UA is set on entering the two lexiaDomains hosts. The platform default is
            // restored only when the tablet UA is the current one, so any other custom UA is left
            // alone. This swap runs before the allow check, even for navigations that are then
            // blocked.
            if (isLexiaRedirect) {
                if (view.settings.userAgentString != tabletUA)
                    view.settings.userAgentString = tabletUA
            } else {
                if (view.settings.userAgentString == tabletUA)
                    view.settings.userAgentString = defaultUA
            }
            // ────────────────────────────────────────────────────────────────────

            if (isAllowed(url)) return false

            android.util.Log.e(TAG_BLOCKED, "BLOCKED: $url")
            return true
        }
    }

    private fun isAllowed(url: String): Boolean {
        return try {
            val host = Uri.parse(url).host?.lowercase() ?: return false
            ALLOWED_DOMAINS.any { domain ->
                host == domain ||
                        host.endsWith(".$domain")
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "isAllowed() exception for url=$url", e)
            false
        }
    }

    /**
     * trimIndent strips the common leading indentation; message is placed directly into the
     * paragraph beneath the heading.
     */
    private fun buildErrorPage(message: String) = """
        <!DOCTYPE html><html><body style="
            background:#001E50;color:#fff;
            display:flex;flex-direction:column;align-items:center;justify-content:center;
            height:100vh;font-family:sans-serif;text-align:center;padding:2rem;">
          <h2 style="color:#3CDBC0">Connection Problem</h2>
          <p>Please check the Wi-Fi connection and try again.</p>
          <p style="font-size:0.8em;opacity:0.6">$message</p>
          <button onclick="location.reload()" style="
            margin-top:2rem;padding:1rem 2rem;background:#FF1EB4;
            color:#fff;border:none;border-radius:8px;font-size:1rem;cursor:pointer">
            Try Again
          </button>
        </body></html>
    """.trimIndent()

    /**
     * Injects a script that sets the viewport to device width at initial scale 0.65 with user zoom
     * off, and forces html, body and every element's height and overflow rules with !important. It
     * also scrolls a focused input or textarea to the vertical centre, 100 ms after each visual
     * viewport resize and again at 300 and 700 ms after focus. The window flag keeps it to one run
     * per document, and the null callback discards the result.
     */
    private fun injectKeyboardScrollFix(view: WebView) {
        view.evaluateJavascript(
            """
            (function() {
                if (window._kioskKeyboardFixApplied) return;
                window._kioskKeyboardFixApplied = true;

                var viewport = document.querySelector('meta[name=viewport]');
                if (viewport) {
                    viewport.setAttribute('content',
                        'width=device-width, initial-scale=0.65, maximum-scale=1.0, user-scalable=no');
                } else {
                    var meta = document.createElement('meta');
                    meta.name = 'viewport';
                    meta.content = 'width=device-width, initial-scale=0.65, maximum-scale=1.0, user-scalable=no';
                    document.head.appendChild(meta);
                }

                var style = document.createElement('style');
                style.innerHTML = [
                    'html { height: auto !important; overflow-y: auto !important; }',
                    'body { height: auto !important; min-height: 100vh; overflow-y: auto !important; position: relative !important; }',
                    '* { max-height: none !important; }'
                ].join('');
                document.head.appendChild(style);

                function scrollInputIntoView(el) {
                    if (!el) return;
                    el.scrollIntoView({ block: 'center' });
                    try { el.focus({ preventScroll: false }); } catch(e) {}
                }

                if (window.visualViewport) {
                    window.visualViewport.addEventListener('resize', function() {
                        var el = document.activeElement;
                        if (el && (el.tagName === 'INPUT' || el.tagName === 'TEXTAREA')) {
                            setTimeout(function() { scrollInputIntoView(el); }, 100);
                        }
                    });
                }

                document.addEventListener('focusin', function(e) {
                    var el = e.target;
                    if (el && (el.tagName === 'INPUT' || el.tagName === 'TEXTAREA')) {
                        setTimeout(function() { scrollInputIntoView(el); }, 300);
                        setTimeout(function() { scrollInputIntoView(el); }, 700);
                    }
                });
            })();
            """.trimIndent(),
            null
        )
    }
}
