// Stand-in for the map SDK's SKMapsInitSettings: keeps in memory the paths and settings the app gives it.
package com.skobbler.ngx;

import com.skobbler.ngx.map.SKMapViewStyle;
import com.skobbler.ngx.navigation.SKAdvisorSettings;

public class SKMapsInitSettings {

    private String mapResourcesPath;
    private SKMapViewStyle mapStyle;
    private SKAdvisorSettings advisorSettings = new SKAdvisorSettings();

    public void setMapResourcesPaths(String mapResourcesPath, SKMapViewStyle mapStyle) {
        this.mapResourcesPath = mapResourcesPath;
        this.mapStyle = mapStyle;
    }

    public SKAdvisorSettings getAdvisorSettings() {
        return advisorSettings;
    }

    public void setAdvisorSettings(SKAdvisorSettings advisorSettings) {
        this.advisorSettings = advisorSettings;
    }
}
