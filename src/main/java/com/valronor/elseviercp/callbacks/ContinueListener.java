/*
 * Callback that DialogFactory's restart dialog invokes when its positive button is pressed.
 */
package com.valronor.elseviercp.callbacks;

/**
 * @see com.valronor.elseviercp.util.DialogFactory
 */
public interface ContinueListener {
    void onContinue();
}
