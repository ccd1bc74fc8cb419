package com.valronor.elseviercp.pojo.csas;

/**
 * One entry of the credentials reply's text_zones. The app reads none of its fields.
 */
public class TextZone {
}
