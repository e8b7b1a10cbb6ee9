/*
 * Reacts to three system broadcasts. Low battery and battery okay store "LOW" or "OK" as the
 * battery status in the shared EQSettings instance. Boot completion calls start(context) on the
 * notification service and the location service objects created with this receiver. Other actions
 * are ignored.
 */
package com.calvevel.eqsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class EQBroadCastReceiver extends BroadcastReceiver {

    EQNotificationService service=new EQNotificationService();
    EQLocationService locationService = new EQLocationService();
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("android.intent.action.BATTERY_LOW".equals(intent.getAction())) {
            EQSettings.getInstance().setBatteryStatus("LOW");
        }

        if ("android.intent.action.BATTERY_OKAY".equals(intent.getAction())) {
            EQSettings.getInstance().setBatteryStatus("OK");
        }

        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            service.start(context);
            locationService.start(context);
        }

    }
}
