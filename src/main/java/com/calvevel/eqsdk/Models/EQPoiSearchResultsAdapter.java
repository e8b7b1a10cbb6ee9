/*
 * Binds four parallel lists by position, so entry i of each list belongs to the same row. The
 * count comes from names alone, so ids, descriptions and base64Images need at least as many
 * entries, or getItem and getView throw IndexOutOfBoundsException.
 */
package com.calvevel.eqsdk.Models;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvevel.eqsdk.R;

import java.util.ArrayList;

/**
 * The platform search results: a row per POI with its image, name and description. It reads the
 * caller's lists as they stand, so they may be refilled between searches.
 */
public class EQPoiSearchResultsAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final ArrayList<String> ids, names, descriptions, base64Images;

    public EQPoiSearchResultsAdapter(Context context, ArrayList<String> ids, ArrayList<String> names,
                                     ArrayList<String> descriptions, ArrayList<String> base64Images) {
        this.inflater = LayoutInflater.from(context);
        this.ids = ids;
        this.names = names;
        this.descriptions = descriptions;
        this.base64Images = base64Images;
    }

    @Override
    public int getCount() {
        // Counts only names; the other lists are indexed with the same positions.
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the POI id string, not the row's text.
        return ids.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so ids change whenever the lists are refilled.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused; a new row is inflated with parent for its layout params but
        // not attached, because the list attaches it.
        View row = convertView != null ? convertView : inflater.inflate(R.layout.eq_poi_search_row, parent, false);
        ((TextView) row.findViewById(R.id.mName)).setText(names.get(position));
        ((TextView) row.findViewById(R.id.mDescription)).setText(descriptions.get(position));
        ImageView image = (ImageView) row.findViewById(R.id.mImage);
        // Cleared first so a recycled row never keeps the previous row's image when this row's
        // image fails.
        image.setImageBitmap(null);
        try {
            // Bad Base64 throws IllegalArgumentException; bytes that are not an image make
            // decodeByteArray return null, which leaves the view blank.
            byte[] bytes = Base64.decode(base64Images.get(position), Base64.DEFAULT);
            image.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        } catch (IllegalArgumentException e) {
            // no image for this row
        }
        return row;
    }
}
