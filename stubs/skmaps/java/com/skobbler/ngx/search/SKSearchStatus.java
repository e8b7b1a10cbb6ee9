// Stand-in for the map SDK's SKSearchStatus: whether a search request was accepted.
package com.skobbler.ngx.search;

public enum SKSearchStatus {
    SK_SEARCH_NO_ERROR
}
