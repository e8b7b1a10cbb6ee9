// Stand-in for the map SDK's SKPolyline: keeps in memory a line's nodes, identifier, colours and
// outline style.
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKCoordinate;

import java.util.ArrayList;
import java.util.List;

/**
 * Colours and outline style are only stored, and the outline fields are never read; the SDK draws
 * these on the map.
 */
public class SKPolyline {

    private List<SKCoordinate> nodes = new ArrayList<SKCoordinate>();
    private int identifier;
    private float[] color;
    private float[] outlineColor;
    private int outlineSize;
    private int outlineDottedPixelsSolid;
    private int outlineDottedPixelsSkip;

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

    public void setOutlineSize(int outlineSize) {
        this.outlineSize = outlineSize;
    }

    public void setOutlineDottedPixelsSolid(int outlineDottedPixelsSolid) {
        this.outlineDottedPixelsSolid = outlineDottedPixelsSolid;
    }

    public void setOutlineDottedPixelsSkip(int outlineDottedPixelsSkip) {
        this.outlineDottedPixelsSkip = outlineDottedPixelsSkip;
    }
}
