// Stand-in for the map SDK's SKPOICluster: a cluster of points of interest, passed to its selection callback. It holds nothing.
package com.skobbler.ngx.map;

public class SKPOICluster {
}
