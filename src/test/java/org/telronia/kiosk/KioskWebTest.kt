/*
 * Tests the WebViewClient and WebChromeClient that KioskActivity puts on its tabs, by calling
 * their callbacks directly on a portal tab opened for each test. Requests and errors are built as
 * small anonymous objects, so each test picks the URL, the frame and the error code. The tests
 * cover which hosts may load, handing other links to apps, the user agent per host, pop-ups as
 * stacked tabs, error pages and reloads, web permission requests, the progress bar, inset padding
 * and cache clearing when memory is low.
 */
package org.telronia.kiosk

import android.Manifest
import android.content.ComponentCallbacks2
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebSettings

@RunWith(RobolectricTestRunner::class)
class KioskWebTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity and tab; client
     * and chrome are read from the tab's shadow, so they are the ones the activity installed.
     */
    private val activity = launchKiosk()
    private val tab = activity.openPortal()
    private val client = shadowOf(tab).webViewClient
    private val chrome = shadowOf(tab).webChromeClient

    /**
     * Only the URL and the main-frame flag vary; the other fields are fixed.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun error(code: Int, text: String) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = text
    }

    @Test
    fun onlyAllowedDomainsAndTheirSubDomainsLoad() {
        // false lets the WebView load the URL, and true means the client handled it itself. A
        // listed domain and its subdomains pass, in either scheme.
        assertFalse(client.shouldOverrideUrlLoading(tab, request("https://vendor.example/home")))
        assertFalse(client.shouldOverrideUrlLoading(tab, request("http://student.readingeggs.com/")))
        // Hosts that only end with the same letters, or that contain the domain as leading labels,
        // are blocked, so matching needs a whole-label boundary.
        assertTrue(client.shouldOverrideUrlLoading(tab, request("https://evil.example/")))
        assertTrue(client.shouldOverrideUrlLoading(tab, request("https://notvendor.example/")))
        assertTrue(client.shouldOverrideUrlLoading(tab, request("https://vendor.example.evil.test/")))
    }

    @Test
    fun nonHttpLinksGoToAnAppThatHandlesThem() {
        // With no app able to take the link, the client still reports it handled and starts
        // nothing.
        assertTrue(client.shouldOverrideUrlLoading(tab, request("mailto:teacher@school.test")))
        assertNull(nextStarted())

        // Once an activity resolves the VIEW intent, the link is started with itself as the
        // intent's data.
        val mail = Intent(Intent.ACTION_VIEW, Uri.parse("mailto:teacher@school.test"))
        shadowOf(activity.packageManager).addResolveInfoForIntent(mail, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.mail"; name = "Compose" }
        })
        assertTrue(client.shouldOverrideUrlLoading(tab, request("mailto:teacher@school.test")))
        assertEquals("mailto:teacher@school.test", nextStarted()!!.dataString)
    }

    @Test
    fun lexiaHostsGetTheTabletUserAgentAndOthersTheDefault() {
        // A known default lets the test tell a reset apart from the tablet agent.
        ShadowWebSettings.setDefaultUserAgent("default-agent")
        client.shouldOverrideUrlLoading(tab, request("https://www.lexiacore5.com/login"))
        // The first host gets an agent containing "Android 10; Tablet", and navigating to another
        // host restores the default, so the agent is chosen again on each navigation.
        assertTrue(tab.settings.userAgentString.contains("Android 10; Tablet"))
        client.shouldOverrideUrlLoading(tab, request("https://vendor.example/"))
        assertEquals("default-agent", tab.settings.userAgentString)
    }

    /** The page calls window.open: returns the tab that the transport was handed. */
    private fun openPopUp(): WebView {
        // onCreateWindow receives a message whose obj is this transport, and the client is
        // expected to put the new tab into it, where the test reads it back.
        val transport = tab.WebViewTransport()
        // The arguments are isDialog false and isUserGesture true, and true means the window was
        // accepted.
        assertTrue(chrome.onCreateWindow(tab, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
        return transport.webView
    }

    @Test
    fun popUpsOpenAsTabsAndCloseBackToThePreviousOne() {
        val popup = openPopUp()
        val container = activity.view(R.id.webviewContainer) as FrameLayout
        val indicator = activity.view(R.id.tabIndicator) as TextView
        // The pop-up goes on top as the second child, the first tab is set to GONE, and the
        // indicator shows position and count.
        assertSame(popup, container.getChildAt(1))
        assertEquals(View.GONE, tab.visibility)
        assertEquals(View.VISIBLE, indicator.visibility)
        assertEquals("2 / 2", indicator.text.toString())

        // Closing the pop-up removes and destroys it, shows the first tab again and hides the
        // indicator, since only one tab is left.
        chrome.onCloseWindow(popup)
        assertEquals(1, container.childCount)
        assertTrue(shadowOf(popup).wasDestroyCalled())
        assertEquals(View.VISIBLE, tab.visibility)
        assertEquals(View.GONE, indicator.visibility)
    }

    @Test
    fun backAtTheRootOfAPopUpClosesOnlyThatTab() {
        val popup = openPopUp()
        activity.onBackPressed()
        // At the pop-up's history root, the reply "none" closes just the pop-up; the portal tab
        // and the web screen stay.
        shadowOf(popup).lastEvaluatedJavascriptCallback.onReceiveValue("\"none\"")
        assertEquals(1, (activity.view(R.id.webviewContainer) as FrameLayout).childCount)
        assertEquals(View.VISIBLE, tab.visibility)
        assertEquals(View.VISIBLE, activity.view(R.id.webviewScreen).visibility)
    }

    @Test
    fun mainFrameErrorsShowTheErrorPageAndRendererLossReloads() {
        // An error on a sub-resource, where mainFrame is false, loads no error page.
        client.onReceivedError(tab, request("https://vendor.example/img.png", mainFrame = false), error(-2, "lost"))
        assertNull(shadowOf(tab).lastLoadDataWithBaseURL)

        // A main-frame error loads an error page that contains the error's description.
        client.onReceivedError(tab, request("https://vendor.example/"), error(-2, "net::ERR_NAME_NOT_RESOLVED"))
        // Loaded as a page, not as a data: URL, where the colours' '#' would cut it short
        val page = shadowOf(tab).lastLoadDataWithBaseURL.data
        assertTrue(page.contains("Connection Problem"))
        assertTrue(page.contains("Try Again"))
        assertTrue(page.contains("net::ERR_NAME_NOT_RESOLVED"))

        // With error code -105, the client schedules a reload: none at 999 ms and one at 1000.
        client.onReceivedError(tab, request("https://vendor.example/"), error(-105, "gone"))
        idle(999)
        assertEquals(0, shadowOf(tab).reloadInvocations)
        idle(1)
        assertEquals(1, shadowOf(tab).reloadInvocations)
    }

    /**
     * Records what grant received; deny does nothing, so granted stays null both when denied and
     * when not answered yet.
     */
    private class Request(private val wanted: Array<String>) : PermissionRequest() {
        var granted: Array<String>? = null
        override fun getOrigin(): Uri = Uri.parse("https://vendor.example/")
        override fun getResources() = wanted
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() {}
    }

    @Test
    fun cameraIsGrantedAndTheMicrophoneOnceRecordAudioIsHeld() {
        val camera = Request(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        // Camera capture is granted as soon as it is asked for.
        chrome.onPermissionRequest(camera)
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), camera.granted)

        val microphone = Request(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        // Without RECORD_AUDIO the microphone is not granted; instead the activity asks the system
        // for that permission.
        chrome.onPermissionRequest(microphone)
        assertNull(microphone.granted)
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions)
        // The permission is also granted in the shadow, so later checks find it held and not only
        // the result array passed below.
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The granted result reloads the tab once; after that the same request is granted.
        assertEquals(1, shadowOf(tab).reloadInvocations)

        chrome.onPermissionRequest(microphone)
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), microphone.granted)
    }

    @Test
    fun progressBarShowsWhileLoadingAndFinishedPagesGetTheKeyboardFix() {
        val bar = activity.view(R.id.progressBar) as ProgressBar
        // Below 100 the bar shows the progress, and at 100 it is hidden.
        chrome.onProgressChanged(tab, 40)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(40, bar.progress)
        chrome.onProgressChanged(tab, 100)
        assertEquals(View.GONE, bar.visibility)

        // Each finished page gets the keyboard script, recognised by its _kioskKeyboardFixApplied
        // marker.
        client.onPageFinished(tab, "https://vendor.example/")
        assertTrue(shadowOf(tab).lastEvaluatedJavascript.contains("_kioskKeyboardFixApplied"))
    }

    @Test
    fun rootIsPaddedByTheKeyboardElseTheNavigationBar() {
        // The parent of homeScreen is the view that receives window insets and takes the bottom
        // padding.
        val root = activity.view(R.id.homeScreen).parent as View
        fun apply(ime: Int, nav: Int) = ViewCompat.dispatchApplyWindowInsets(root, WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, ime))
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, nav)).build())
        // Bottom padding takes the keyboard inset when there is one (300 rather than the bar's
        // 48), and otherwise the navigation bar's 48.
        apply(ime = 300, nav = 48)
        assertEquals(300, root.paddingBottom)
        apply(ime = 0, nav = 48)
        assertEquals(48, root.paddingBottom)
    }

    @Test
    fun memoryPressureClearsTheTabsCaches() {
        // TRIM_MEMORY_RUNNING_LOW leaves the tab's cache alone, while TRIM_MEMORY_MODERATE clears
        // it.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        assertFalse(shadowOf(tab).wasClearCacheCalled())
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE)
        assertTrue(shadowOf(tab).wasClearCacheCalled())
    }

    @Test
    fun lowMemoryClearsTheTabsCaches() {
        // onLowMemory clears the tab's cache even without a trim level.
        activity.onLowMemory()
        assertTrue(shadowOf(tab).wasClearCacheCalled())
    }
}
