/*
 * Styles an ActionBar: an orange background for monograph screens and a blue one otherwise, and a
 * title spanned in a resource color, white by default. Colors and strings are resolved through the
 * bar's themed context. Every method acts only on the bar passed in and keeps no state.
 */
package com.valronor.elseviercp.util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import androidx.appcompat.app.ActionBar;

import com.valronor.elseviercp.R;

public final class ActionBarStyler {

    /**
     * Sets the appropriate style for the action bar
     */
    public static void applyTheme(ActionBar actionBar, boolean isMonograph) {
        if (isMonograph) {
            ActionBarStyler.applyOrangeStyle(actionBar);
        } else {
            ActionBarStyler.applyBlueStyle(actionBar);
        }
    }

    /**
     * Sets the action bar back to the default blue style.
     */
    private static void applyBlueStyle(ActionBar actionBar) {
        resetStyle(actionBar);
        setBackgroundColor(actionBar, R.color.els_blue);
    }

    /**
     * Sets the action bar back to the monograph orange style.
     */
    public static void applyOrangeStyle(ActionBar actionBar) {
        resetStyle(actionBar);
        setBackgroundColor(actionBar, R.color.els_orange);
    }

    public static void setTitle(ActionBar actionBar, String title) {
        // This is a resource id, not a color value; setTitleWithColor resolves it.
        final int titleColor = android.R.color.white;
        setTitleWithColor(actionBar, title, titleColor);
    }

    public static void setTitleResource(ActionBar actionBar, int titleResource) {
        // Resolves the string, then goes through setTitle, so the title is white.
        setTitle(actionBar, actionBar.getThemedContext().getString(titleResource));
    }

    public static void setTitleWithColor(ActionBar actionBar, String title, int colorRes) {
        final Spannable text = new SpannableString(title);
        // The span runs from 0 to the text length, so every character takes the color, and
        // EXCLUSIVE_EXCLUSIVE keeps it from spreading onto text inserted at either end.
        text.setSpan(new ForegroundColorSpan(actionBar.getThemedContext().getResources().getColor(colorRes)), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(text);
    }

    private static void setBackgroundColor(ActionBar actionBar, int colorRes) {
        final Context context = actionBar.getThemedContext();
        // Wraps the resolved color in a new ColorDrawable on each call.
        actionBar.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(colorRes)));
    }

    private static void resetStyle(ActionBar actionBar) {
        // Nothing to do
    }

    public static void clearStyle(ActionBar actionBar) {
        // Nothing to do
    }

    public static void configureDisplay(ActionBar actionBar, boolean displayShowTitle,
                                        boolean displayShowIcon, boolean displayUseLogoEnabled,
                                        boolean displayHomeAsUpEnabled, boolean displayShowCustom) {

        // Title visibility is set twice, first to the inverse and then to the requested value; the
        // second call decides the final state.
        actionBar.setDisplayShowTitleEnabled(!displayShowTitle);
        actionBar.setDisplayShowTitleEnabled(displayShowTitle);
        actionBar.setDisplayShowHomeEnabled(displayShowIcon);
        // Here displayUseLogoEnabled controls setHomeButtonEnabled.
        actionBar.setHomeButtonEnabled(displayUseLogoEnabled);
        actionBar.setDisplayHomeAsUpEnabled(displayHomeAsUpEnabled);
        actionBar.setDisplayShowCustomEnabled(displayShowCustom);
    }
}
