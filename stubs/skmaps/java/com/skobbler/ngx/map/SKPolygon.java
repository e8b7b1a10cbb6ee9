// Stand-in for the map SDK's SKPolygon: keeps in memory a filled shape's nodes, identifier and
// colours.
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKCoordinate;

import java.util.ArrayList;
import java.util.List;

/**
 * Colours are only stored; the SDK draws an added polygon's fill and outline on the map.
 */
public class SKPolygon {

    private List<SKCoordinate> nodes = new ArrayList<SKCoordinate>();
    private int identifier;
    private float[] color;
    private float[] outlineColor;

    public List<SKCoordinate> getNodes() {
        return nodes;
    }

    public void setNodes(List<SKCoordinate> nodes) {
        this.nodes = new ArrayList<SKCoordinate>(nodes);
    }

    public int getIdentifier() {
        return identifier;
    }

    public void setIdentifier(int identifier) {
        this.identifier = identifier;
    }

    public float[] getColor() {
        return color;
    }

    public void setColor(float[] color) {
        this.color = color;
    }

    public float[] getOutlineColor() {
        return outlineColor;
    }

    public void setOutlineColor(float[] outlineColor) {
        this.outlineColor = outlineColor;
    }
}
