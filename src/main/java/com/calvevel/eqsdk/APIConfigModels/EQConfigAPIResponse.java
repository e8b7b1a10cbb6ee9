/*
 * Holds two strings from the config response, the map key and the event screen, each null until
 * its setter is called.
 */
package com.calvevel.eqsdk.APIConfigModels;

/**
 * What the host's CallBack.onConfgApiLoaded receives of the config.
 */
public class EQConfigAPIResponse {

    private String skmapsApi;
    private String eventScreen;

    public String getSkmapsApi() {
        return skmapsApi;
    }

    public void setSkmapsApi(String skmapsApi) {
        this.skmapsApi = skmapsApi;
    }

    public String getEventScreen() {
        return eventScreen;
    }

    public void setEventScreen(String eventScreen) {
        this.eventScreen = eventScreen;
    }
}
