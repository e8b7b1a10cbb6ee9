// Stand-in for the map SDK's SKAnnotationView: keeps in memory the Android view drawn for an
// annotation.
package com.skobbler.ngx.map;

import android.view.View;

public class SKAnnotationView {

    private View view;
    private String reuseIdentifier;

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public void setReuseIdentifierWithId(String reuseIdentifier) {
        this.reuseIdentifier = reuseIdentifier;
    }
}
