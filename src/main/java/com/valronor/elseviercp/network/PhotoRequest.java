/*
 * A Volley request that decodes the body into a Bitmap during parsing, on Volley's worker thread,
 * and passes it to a BitmapListener on delivery. Network errors, and a body that cannot be
 * decoded, reach onBitmapError through the anonymous error listener.
 */
package com.valronor.elseviercp.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * Downloads an image and decodes the body with BitmapFactory, as Volley's ImageRequest does.
 */
public class PhotoRequest extends Request<Bitmap> {

    private final BitmapListener listener;

    public PhotoRequest(Context context, int method, String url, final BitmapListener listener) {
        super(method, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onBitmapError(error);
            }
        });
        this.listener = listener;
    }

    @Override
    protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(response.data, 0, response.data.length);
        // A null means the bytes could not be decoded as an image; ParseError sends the request
        // down the error path.
        if (bitmap == null) {
            return Response.error(new ParseError(response));
        }
        // The parsed cache headers let the queue's disk cache keep the image as the server's
        // headers allow.
        return Response.success(bitmap, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(Bitmap response) {
        listener.onBitmapLoaded(response);
    }
}
