/*
 * Draws a single stroked arc inset from the view's edges. The arc is either a share of a full
 * circle or, after spin(), a quarter circle whose start follows the clock. Each setter requests a
 * redraw.
 */
package com.valronor.elseviercp.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round progress indicator: an arc for a fraction done (setProgress, 0 to 1), or a short arc
 * while spin() is in effect.
 */
public class ProgressWheel extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float progress;
    private boolean spinning;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // This is 4 dp, converted to pixels by the screen density.
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setColor(0xFFF57C00);
    }

    /** Shows the fraction done (0 to 1) and stops spinning. */
    public void setProgress(float progress) {
        this.progress = progress;
        spinning = false;
        invalidate();
    }

    /** Shows an arc of fixed length, placed by the clock, until setProgress is called. */
    public void spin() {
        spinning = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = paint.getStrokeWidth();
        // Insetting by the stroke width keeps the stroke inside the view.
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        if (spinning) {
            // The arc's start follows the clock, so each redraw shows it further round.
            canvas.drawArc(bounds, (SystemClock.uptimeMillis() / 4) % 360, 90, false, paint);
        } else {
            // The arc starts at 12 o'clock and sweeps clockwise, so a progress of 0.25 draws 90
            // degrees.
            canvas.drawArc(bounds, -90, 360 * progress, false, paint);
        }
    }
}
