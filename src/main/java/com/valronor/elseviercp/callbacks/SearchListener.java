package com.valronor.elseviercp.callbacks;

/**
 * Both callbacks share one signature, so implementers can tell the events apart only by which
 * method is called.
 */
public interface SearchListener {

    void onSearch(String title);
    void onQueryChange(String title);
}
