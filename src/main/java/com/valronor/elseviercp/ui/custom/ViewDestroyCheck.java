package com.valronor.elseviercp.ui.custom;

/**
 * Implemented by screens whose background results must be dropped once their view is gone.
 */
public interface ViewDestroyCheck {

    /**
     * @return true once the view that results would be shown in no longer exists.
     */
    boolean isStale();
}
