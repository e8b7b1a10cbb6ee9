// Stand-in for the map SDK's SKSearchManager. The online search service cannot be had, so a
// nearby search is accepted and an empty result list is delivered to the listener on the main
// looper.
package com.skobbler.ngx.search;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class SKSearchManager {

    public enum SKSearchMode {
        ONLINE
    }

    private final SKSearchListener listener;

    public SKSearchManager(SKSearchListener listener) {
        this.listener = listener;
    }

    public SKSearchStatus nearbySearch(SKNearbySearchSettings settings) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onReceivedSearchResults(new ArrayList<SKSearchResult>());
                }
            }
        });
        return SKSearchStatus.SK_SEARCH_NO_ERROR;
    }
}
