// Stand-in for the map SDK's SKPositionerManager: a single instance that holds nothing.
package com.skobbler.ngx.positioner;

public class SKPositionerManager {

    private static final SKPositionerManager INSTANCE = new SKPositionerManager();

    private SKPositionerManager() {
    }

    public static SKPositionerManager getInstance() {
        return INSTANCE;
    }
}
