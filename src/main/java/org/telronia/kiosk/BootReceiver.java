/*
 * Launches KioskActivity in a new task when the system broadcasts boot completion, and ignores
 * every other action delivered to the receiver.
 */
package org.telronia.kiosk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BootReceiver — starts the kiosk activity once the device has finished booting.
 */
public final class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Intent launchIntent = new Intent(context, KioskActivity.class);
            // NEW_TASK is needed because a receiver's Context is not an activity; CLEAR_TOP drops
            // any activities above an existing KioskActivity.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(launchIntent);
        }
    }
}
