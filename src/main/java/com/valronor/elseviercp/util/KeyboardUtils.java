/*
 * Holds unrelated static helpers for views, server replies and connectivity. They share no state
 * except the atomic counter behind generateViewId on older platforms. The view helpers work on an
 * Activity, an ImageView or Resources passed in. The parser turns a server error JSON into an
 * ErrorInfo only for the update-required status.
 */
package com.valronor.elseviercp.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyboardUtils {

    // Next ID handed out by generateViewId on older platforms.
    private final static AtomicInteger nextViewId = new AtomicInteger(1);

    public static void hideKeyboard(Activity activity) {
        // Hiding the keyboard needs the focused view's window token; with nothing focused the
        // method does nothing.
        if (activity != null && activity.getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
                    Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static String buildStyledHtml(String divId, String content) {

        StringBuilder htmlBuilder = new StringBuilder();

        // The stylesheet is named by a relative path, so it resolves against whatever base URL the
        // page is loaded with.
        htmlBuilder.append("<link rel=\"stylesheet\" type=\"text/css\" href=")
                .append("\"")
                .append("CpMobile_Android.css")
                .append("\"")
                .append(" />")
                .append("<div ")
                .append("id=\"")
                .append(divId)
                .append("\"")
                .append(">")
                .append(content)
                .append("</div>");

        return htmlBuilder.toString();

    }

    /**
     * Returns an ErrorInfo only for status 5: with usermessage the code is
     * UPDATE_APPLICATION_NEEDED, without it both fields are empty. Any other status, a missing
     * status, unparseable text or an empty array gives null. For example,
     * {"status":5,"usermessage":"Please update"} gives ("Please update",
     * "UPDATE_APPLICATION_NEEDED"), and [{"status":2}] gives null.
     */
    public static ErrorInfo parseServerMessage(String message) {
        if (message == null) return null;

        JSONObject jsonObj = null;
        try {
            // A single element is sent back as a JSONObject
            jsonObj = new JSONObject(message);
        } catch (JSONException e) {
            // If there were multiple errors, treat the message as a JSONArray, get the first element and try to proceed.
            try {
                JSONArray jsonArr = new JSONArray(message);
                if (jsonArr.length() > 0)
                    jsonObj = jsonArr.getJSONObject(0);
            } catch (JSONException ie) {
                ie.printStackTrace();
                return null;
            }
        }

        // if somehow the jsonObj is null and we attempted to proceed
        if (jsonObj == null) return null;

        try {
            // getInt throws when status is absent or not numeric; the catch below lets the method
            // fall through to null.
            int status = jsonObj.getInt("status");
            if (status == 5) {
                try {
                    String userMessage = jsonObj.getString("usermessage");
                    return new ErrorInfo(userMessage, "UPDATE_APPLICATION_NEEDED");
                } catch (JSONException me) {
                    return new ErrorInfo("", "");
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }

        return null;
    }

    public static int generateViewId() {

        // View.generateViewId exists only from API 17, so older platforms use the local counter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            while (true) {
                final int result = nextViewId.get();
                // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
                int newValue = result + 1;
                if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
                // compareAndSet fails if another thread changed the counter after the get, and the
                // loop then retries, so two callers never get the same ID. At 0x00FFFFFF the
                // method returns that value and stores 1.
                if (nextViewId.compareAndSet(result, newValue)) {
                    return result;
                }
            }
        } else {
            return View.generateViewId();
        }
    }

    public static void setActionBarAnimation(Activity activity, boolean enabled) {
        if(activity == null || activity.getActionBar() == null) return;

        try {
            // getDeclaredMethod searches only the runtime class itself. If that class doesn't
            // declare the method, the exception is swallowed and the animation setting is left
            // unchanged.
            Method method = activity.getActionBar().getClass().getDeclaredMethod("setShowHideAnimationEnabled", boolean.class);
            method.invoke(activity.getActionBar(), enabled);

        } catch (Exception e) {

        }
    }

    public static void rotateImage(ImageView imgView, float rotation){

        Matrix matrix = new Matrix();
        // setImageMatrix only takes effect under the MATRIX scale type.
        imgView.setScaleType(ImageView.ScaleType.MATRIX);   //required
        // The matrix is new on each call, so the rotation is absolute rather than added to earlier
        // turns. The pivot is the drawable's intrinsic centre, halved with integer division.
        matrix.postRotate(rotation, imgView.getDrawable().getIntrinsicWidth() / 2, imgView.getDrawable().getIntrinsicHeight() / 2);
        imgView.setImageMatrix(matrix);

    }

    /**
     * Converts dp to px using the display density of the given resources.
     */
    public static int dpToPx(Resources resources, int dp) {
        float scale = resources.getDisplayMetrics().density;
        // The cast truncates: 10 dp at density 1.5 gives 15 px, and 3 dp gives 4.5, which becomes
        // 4.
        return (int) (dp * scale);
    }

    public static boolean isOnline(Context context) {
        // Wi-Fi must be connected, but the cellular branch rests only on
        // UpdatePolicy.isCellularAllowed; no mobile connection is checked here.
        if (DownloadPolicy.isWifiConnected(context) || UpdatePolicy.isCellularAllowed(context)) {
            return true;
        }
        return false;
    }

    /**
     * Holder with public mutable fields; the package-private constructor limits creation to this
     * package.
     */
    public static final class ErrorInfo {
        public String message;
        public String code;

        ErrorInfo(String message, String code) {
            this.message = message;
            this.code = code;
        }
    }
}
