// Stand-in for the map SDK's SKMapPOI: a point of interest of the map, passed to its selection callback. It holds nothing.
package com.skobbler.ngx.map;

public class SKMapPOI {
}
