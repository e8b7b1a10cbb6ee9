// Stand-in for the map SDK's SKSearchListener: receives the results of a search.
package com.skobbler.ngx.search;

import java.util.List;

public interface SKSearchListener {

    void onReceivedSearchResults(List<SKSearchResult> results);
}
