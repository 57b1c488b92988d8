/*
 * KioskAccessibilityService's handler posts this Runnable with a delay; when run, it dispatches on
 * an integer code to one of three static methods, all of which bring the kiosk activity to the
 * front.
 */
package org.telronia.kiosk;

public final class DelayedServiceAction implements Runnable {
    public final int action;
    public final KioskAccessibilityService service;

    public DelayedServiceAction(KioskAccessibilityService service, int action) {
        this.action = action;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                KioskAccessibilityService.bringToFrontAfterDrawerCollapse(service);
                break;
            case 1:
                KioskAccessibilityService.bringToFrontFromLauncher(service);
                break;
            // Any code other than 0 or 1 lands here, so an unknown code still relaunches the
            // kiosk.
            default:
                KioskAccessibilityService.bringToFrontFromOtherApp(service);
                break;
        }
    }
}
