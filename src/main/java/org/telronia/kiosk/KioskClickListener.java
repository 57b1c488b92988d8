/*
 * One click listener class serves several buttons: the kind given at construction picks which
 * static KioskActivity handler receives the click and the clicked view.
 */
package org.telronia.kiosk;

import android.view.View;

public final class KioskClickListener implements View.OnClickListener {
    public final KioskActivity activity;
    public final int kind;

    public KioskClickListener(KioskActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                KioskActivity.onMatificClick(activity, view);
                break;
            case 1:
                KioskActivity.onPortalClick(activity, view);
                break;
            // Every kind other than 0 or 1 goes to the close handler.
            default:
                KioskActivity.onCloseClick(activity, view);
                break;
        }
    }
}
