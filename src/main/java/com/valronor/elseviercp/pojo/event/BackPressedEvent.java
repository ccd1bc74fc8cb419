package com.valronor.elseviercp.pojo.event;

/**
 * Event signalling that the back button was pressed.
 */
public class BackPressedEvent {

}
