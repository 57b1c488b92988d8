/*
 * Stores the PIN dialog, its input field and the activity so that a button click can hand all
 * three, plus the clicked view, to KioskActivity.onPinSubmit.
 */
package org.telronia.kiosk;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

/** Forwards the PIN dialog's button click to KioskActivity. */
public final class PinSubmitListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final EditText pinField;
    public final KioskActivity activity;

    public PinSubmitListener(AlertDialog dialog, EditText pinField, KioskActivity activity) {
        this.pinField = pinField;
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // The argument order here is field, dialog, activity, view, which differs from the
        // constructor's dialog-first order.
        KioskActivity.onPinSubmit(pinField, dialog, activity, view);
    }
}
