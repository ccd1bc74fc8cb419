package com.valronor.elseviercp.pojo.event;

/**
 * An event to display or to remove the progress bar.
 */
public class DisplayProgressBarEvent {

    /**
     * True asks subscribers to show the bar, false to remove it.
     */
    public boolean showProgressBar;

    public DisplayProgressBarEvent(boolean showProgressBar){
        this.showProgressBar = showProgressBar;
    }

}
