/*
 * Callbacks for a message dialog's cancel and OK buttons, each given the tapped view.
 */
package com.calvevel.eqsdk;

import android.view.View;

public interface EQOnClickMessageDialogListener {
    void onCancelClick(View view);
    void onOkClick(View view);
}
