/*
 * Empty marker event; posting an instance of it is the whole signal.
 */
package com.valronor.elseviercp.pojo.event;

public class FeatureUnavilEvent {
    public FeatureUnavilEvent(){

    }
}
