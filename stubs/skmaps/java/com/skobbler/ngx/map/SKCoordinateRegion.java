// Stand-in for the map SDK's SKCoordinateRegion: a map region, passed to region callbacks. It holds nothing.
package com.skobbler.ngx.map;

public class SKCoordinateRegion {
}
