package com.valronor.elseviercp.callbacks;

/**
 * Declares nothing, so implementing it adds no obligations beyond the type tag.
 */
public interface SelectableItem {

    /*
     *  Marker interface for all Selectable items.
      */
}
