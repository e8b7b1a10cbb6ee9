package com.calvevel.eqsdk.Overlays;

/**
 * A map layer of GetLayers: name, icon (Base64 PNG), colour ("#RRGGBB") and alpha ("0.5").
 */
public class Layer {

    private String name;
    private String icon;
    private String color;
    private String alpha;

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getColor() {
        return color;
    }

    public String getAlpha() {
        return alpha;
    }
}
