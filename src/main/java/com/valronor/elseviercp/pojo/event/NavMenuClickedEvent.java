package com.valronor.elseviercp.pojo.event;

/**
 * A generic event to signify that the user has clicked the navigation menu.
 */
public class NavMenuClickedEvent {

    /**
     * No payload; subscribers react only to the fact that the click happened.
     */
    public NavMenuClickedEvent() {
    }

}
