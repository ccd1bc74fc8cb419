/*
 * Callbacks that PhotoRequest uses to report each delivered result: onBitmapLoaded with a decoded
 * bitmap, or onBitmapError with the Volley error.
 */
package com.valronor.elseviercp.network;

import android.graphics.Bitmap;

import com.android.volley.VolleyError;

/**
 * Result of a {@link PhotoRequest}: the decoded bitmap, or the error.
 */
public interface BitmapListener {
    void onBitmapLoaded(Bitmap bitmap);

    void onBitmapError(VolleyError error);
}
