/*
 * Draws a divider drawable after each visible child of a RecyclerView, using the theme's
 * listDivider attribute. On each draw pass, onDrawOver reads the orientation of the list's
 * LinearLayoutManager and picks one of two loops. A vertical list gets a full-width strip under
 * each child, and a horizontal list gets a full-height strip to the right of each child. The class
 * draws in onDrawOver and adds no item offsets, so dividers are painted over the children rather
 * than in space reserved for them.
 */
package com.valronor.elseviercp.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerDividerDecoration extends RecyclerView.ItemDecoration {

    /**
     * The constructor resolves this single theme attribute, so index 0 of the resulting TypedArray
     * is its value.
     */
    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    private Drawable divider;

    /**
     * Default divider will be used
     */
    public RecyclerDividerDecoration(Context context) {
        final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        divider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
    }

    /**
     * Only a LinearLayoutManager or a subclass has an orientation to read. Any other layout
     * manager, or none at all, makes every draw pass throw.
     */
    private int getOrientation(RecyclerView parent) {
        if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
            return layoutManager.getOrientation();
        } else {
            throw new IllegalStateException("DividerItemDecoration can only be used with a LinearLayoutManager.");
        }
    }

    /**
     * For horizontal lists, each divider spans the parent's height inside its top and bottom
     * padding and sits just past the child's right edge plus its right margin. For example, a
     * child with right edge 200, margin 8 and a 2-pixel-wide drawable gets x bounds 208 to 210.
     */
    public void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int left = child.getRight() + params.rightMargin;
            final int right = left + divider.getIntrinsicWidth();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    /**
     * For vertical lists, each divider spans the width inside the left and right padding and
     * starts at the child's bottom plus its bottom margin. For example, bottom 300, margin 0 and a
     * 1-pixel drawable give y bounds 300 to 301.
     */
    public void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        // Orientation is read again on every pass, so switching the layout manager's orientation
        // selects the other loop on the next draw.
        if (getOrientation(parent) == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

}
