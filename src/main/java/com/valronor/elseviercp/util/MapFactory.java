/*
 * Creates an empty HashMap, with the key and value types inferred from the caller.
 */
package com.valronor.elseviercp.util;

import java.util.HashMap;

public final class MapFactory {

    public static <K, V> HashMap<K, V> newHashMap() {
        return new HashMap<>();
    }

}
