/*
 * A dialog that sends a local broadcast with the FocusChanged action each time its window gains
 * focus. It never broadcasts on focus loss. LocalBroadcastManager only reaches receivers
 * registered in this process. Attaching to a window is only logged.
 */
package com.calvevel.eqsdk;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class EQMapLayerDialog extends Dialog {
    static class Broadcasts {
        static String FocusChanged = "com.calvevel.android.dialogs.maplayers.focus";
    }

    protected EQMapLayerDialog(Context context) {
        super(context);
    }

    @Override
    public void onAttachedToWindow() {
        Log.d("EQMapLayerDialog", "onAttachedToWindow()");
    }

    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
        if (hasFocus) { // dialog is focused
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getContext());
            Intent i = new Intent(Broadcasts.FocusChanged);
            lbm.sendBroadcast(i);
        }
    }
}
