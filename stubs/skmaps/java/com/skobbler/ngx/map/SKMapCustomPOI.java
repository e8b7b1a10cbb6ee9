// Stand-in for the map SDK's SKMapCustomPOI: a custom point of interest, passed to its selection callback. It holds nothing.
package com.skobbler.ngx.map;

public class SKMapCustomPOI {
}
