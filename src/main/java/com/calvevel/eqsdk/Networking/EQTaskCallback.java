/*
 * Reports an asynchronous call's outcome as a success or an error EQApiResponse.
 */
package com.calvevel.eqsdk.Networking;

public interface EQTaskCallback {
    void onSuccess(EQApiResponse successResponse);
    void onError(EQApiResponse errorResponse);
}
