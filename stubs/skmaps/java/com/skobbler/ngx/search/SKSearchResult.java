// Stand-in for the map SDK's SKSearchResult: a named place found by a search.
package com.skobbler.ngx.search;

import com.skobbler.ngx.SKCoordinate;

public class SKSearchResult {

    private String name;
    private SKCoordinate location;

    public String getName() {
        return name;
    }

    public SKCoordinate getLocation() {
        return location;
    }
}
