package com.calvevel.eqsdk.Networking;

/**
 * The SDK's counterpart of the app's ApiResponse.
 */
public class EQApiResponse {

    public int ResponseType;
    public String ErrorMessage = "";
}
