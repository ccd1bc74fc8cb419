/*
 * Styles a span of text as a link without an underline, drawing it in a Roboto typeface chosen by
 * constant.
 */
package com.valronor.elseviercp.text;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.devspark.robototextview.RobotoTypefaces;

/**
 * Link-styled text in one of the Roboto typefaces (a RobotoTypefaces typeface constant); taps
 * reach the view's own click handling.
 */
public class ClickableTextSpan extends ClickableSpan {

    private final Context context;
    private final int typeface;

    public ClickableTextSpan(Context context, int typeface) {
        this.context = context;
        this.typeface = typeface;
    }

    /**
     * Does nothing: the span only changes how the text looks.
     */
    @Override
    public void onClick(View widget) {
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        // super applies the link colour and underline; the underline is then switched off and the
        // typeface replaced on every draw, using the stored context.
        super.updateDrawState(paint);
        paint.setUnderlineText(false);
        paint.setTypeface(RobotoTypefaces.obtainTypeface(context, typeface));
    }
}
