// Stand-in for the map SDK's SKNearbySearchSettings: keeps in memory what a nearby search asks for.
package com.skobbler.ngx.search;

import com.skobbler.ngx.SKCoordinate;

/**
 * Values are only stored and never read, whereas the SDK's search uses them.
 */
public class SKNearbySearchSettings {

    private SKCoordinate location;
    private short radius;
    private String searchTerm;
    private int searchResultsNumber;
    private SKSearchManager.SKSearchMode searchMode;

    public void setLocation(SKCoordinate location) {
        this.location = location;
    }

    public void setRadius(short radius) {
        this.radius = radius;
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    public void setSearchResultsNumber(int searchResultsNumber) {
        this.searchResultsNumber = searchResultsNumber;
    }

    public void setSearchMode(SKSearchManager.SKSearchMode searchMode) {
        this.searchMode = searchMode;
    }
}
