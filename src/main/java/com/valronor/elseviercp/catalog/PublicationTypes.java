/*
 * Holds the display names of three publication types, in a fixed order.
 */
package com.valronor.elseviercp.catalog;

public class PublicationTypes {

    public static final String[] typeNames = new String[]{
            "Monograph",
            "Product",
            "Classification"
    };
}
