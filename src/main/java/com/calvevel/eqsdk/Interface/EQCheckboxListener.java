/*
 * A callback giving a new checked state together with a POI name.
 */
package com.calvevel.eqsdk.Interface;

public interface EQCheckboxListener {
    void setCheckedValue(boolean value, String poiName);
}
