/*
 * Restarts an SDK service on a broadcast: the "service" extra picks EQLocationService when it
 * equals "EQLocationService" and EQNotificationService otherwise, including when it is absent, and
 * any "internalReceiver" parcelable is passed on to the started service.
 */
package com.calvevel.eqsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;

public class EQNotificationServiceRestartReceiver extends BroadcastReceiver {

    private static String LOGTAG = EQNotificationServiceRestartReceiver.class.getName();
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LOGTAG,"onReceive called");

        Intent serviceBroadcastIntent = new Intent(context.getApplicationContext(),
                "EQLocationService".equals(intent.getStringExtra("service")) ? EQLocationService.class : EQNotificationService.class);

        serviceBroadcastIntent.putExtra("internalReceiver",
                (Parcelable) intent.getParcelableExtra("internalReceiver"));

        context.startService(serviceBroadcastIntent);
    }
}
