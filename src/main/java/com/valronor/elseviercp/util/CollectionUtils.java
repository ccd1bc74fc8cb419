/*
 * Null-safe emptiness check for lists: false for null or size zero, true otherwise.
 */
package com.valronor.elseviercp.util;

import java.util.List;

public final class CollectionUtils {

    public static <V> boolean isNotEmpty(List<V> list) {
        return list != null && list.size() > 0;
    }

}
