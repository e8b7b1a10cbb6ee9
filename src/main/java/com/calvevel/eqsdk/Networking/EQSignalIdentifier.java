package com.calvevel.eqsdk.Networking;

import android.telephony.PhoneStateListener;

/**
 * The phone state listener EQLocationService registers for signal strength changes; the level
 * itself is read from the cell info when a location is built.
 */
public class EQSignalIdentifier extends PhoneStateListener {
}
