package com.calvevel.eqsdk.Overlays;

import java.util.ArrayList;

/**
 * GetLayers' response, {"layers":[...]}, read by Gson.
 */
public class EQOverlayResponse {

    private ArrayList<Layer> layers;

    public ArrayList<Layer> getLayers() {
        return layers;
    }
}
