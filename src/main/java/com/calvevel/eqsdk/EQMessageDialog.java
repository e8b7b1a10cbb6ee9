package com.calvevel.eqsdk;

import android.os.Bundle;

import com.calvevel.eqsdk.Networking.EQApiResponse;

/**
 * This class is the dialog that shows up to display messages to the user
 */

public class EQMessageDialog extends EQBaseMessageDialog{


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.eq_message_dialog);
        // the base class filled in the layout this one replaces
        if (getEQNotification() != null) {
            setMessageUIElements(getEQNotification());
        }
    }

    /**
     * Unlike the base class, a success response closes this dialog.
     */
    @Override
    public void onSuccess(EQApiResponse successResponse) {
        finish();
    }
}
