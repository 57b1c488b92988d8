package org.telronia.kiosk;

import android.view.WindowInsetsController;

/**
 * WindowInsetsHelper — compatibility wrapper for WindowInsetsController.
 *
 * WindowInsetsController and BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE were added
 * in Android 11 (API 30).
 */
public abstract class WindowInsetsHelper {

    /**
     * Call only on API 30 or later; the controller type does not exist before then.
     */
    public static void setSwipeBarsBehavior(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
