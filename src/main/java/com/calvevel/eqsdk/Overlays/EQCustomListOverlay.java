/*
 * Turns parallel lists of layer names and icons into checkbox rows, keeping a checked array
 * indexed the same way. The constructor seeds that array from SharedPreferences, using each layer
 * name as the key. getView binds the icon, name and checkbox for a position and writes each user
 * toggle back into the array and to the listener. getLayersList serialises the array's current
 * state. icons must hold at least as many entries as names, or getView fails for the later
 * positions.
 */
package com.calvevel.eqsdk.Overlays;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvevel.eqsdk.Interface.EQCheckboxListener;
import com.calvevel.eqsdk.R;

import java.util.ArrayList;

/**
 * The map layers dialog's list: a row per layer with its icon, name and a checkbox, checked at
 * first as saved in the preferences. Each toggle is reported to the listener.
 */
public class EQCustomListOverlay extends BaseAdapter {

    private final LayoutInflater inflater;
    private final ArrayList<String> names;
    private final ArrayList<Bitmap> icons;
    private final boolean[] checked;
    private final EQCheckboxListener listener;

    public EQCustomListOverlay(Context context, ArrayList<String> names, ArrayList<Bitmap> icons,
                               SharedPreferences prefs, EQCheckboxListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.names = names;
        this.icons = icons;
        this.listener = listener;
        // The array is sized once, so the names list must not change length afterwards; a longer
        // list would index past its end.
        this.checked = new boolean[names.size()];
        for (int i = 0; i < names.size(); i++) {
            // A layer never saved defaults to unchecked.
            checked[i] = prefs.getBoolean(names.get(i), false);
        }
    }

    /**
     * The checked layer names joined as "A,B," in list order.
     */
    public String getLayersList() {
        // With names A, B, C and only A and C checked, the result is "A,C,". The trailing comma
        // stays, and an empty string means nothing is checked.
        String layers = "";
        for (int i = 0; i < names.size(); i++) {
            if (checked[i]) {
                layers = layers + names.get(i) + ",";
            }
        }
        return layers;
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row still holds another position's content, so every view in it is rebound
        // below.
        View row = convertView != null ? convertView : inflater.inflate(R.layout.eq_overlay_row, parent, false);
        ((ImageView) row.findViewById(R.id.imgLayerIcon)).setImageBitmap(icons.get(position));
        ((TextView) row.findViewById(R.id.txtLayerName)).setText(names.get(position));
        CheckBox checkBox = (CheckBox) row.findViewById(R.id.chkLayer);
        // Detaching first matters on recycled rows: setChecked would otherwise fire the previous
        // position's listener and overwrite that position's state.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(checked[position]);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checked[position] = isChecked;
                // Only user toggles reach here, because the listener is attached after the
                // programmatic setChecked above.
                listener.setCheckedValue(isChecked, names.get(position));
            }
        });
        return row;
    }
}
