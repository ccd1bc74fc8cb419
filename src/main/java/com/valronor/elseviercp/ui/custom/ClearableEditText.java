/*
 * Keeps an end-side clear icon in step with the text: a text watcher shows the icon whenever the
 * text is non-empty, and a touch handler treats a release over the icon as a clear. Clearing
 * empties the text, which hides the icon through the same watcher, and then calls the listener.
 */
package com.valronor.elseviercp.ui.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * A text field with a clear (x) button at its end, shown while it holds text. A tap on the button
 * empties the field and tells the {@link ClearListener}.
 */
public class ClearableEditText extends EditText {

    public interface ClearListener {
        void onClear();
    }

    private ClearListener listener;
    private final Drawable clearIcon;

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        clearIcon = context.getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        // setCompoundDrawables draws with the bounds set here, so they must be in place before the
        // icon is shown.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This runs on every change, including the one that clear() makes.
                showClearIcon(s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        showClearIcon(false);
    }

    public void setListener(ClearListener listener) {
        this.listener = listener;
    }

    private void showClearIcon(boolean visible) {
        setCompoundDrawables(null, null, visible ? clearIcon : null, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Index 2 is the right-hand drawable, present only while there is text. With a width of
        // 400, right padding of 16 and an icon 48 wide, releases at x above 336 clear the field,
        // and the release is consumed.
        if (getCompoundDrawables()[2] != null && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() > getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth()) {
            clear();
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * What a tap on the clear button does.
     */
    public void clear() {
        // The listener runs after the text is already empty.
        setText("");
        if (listener != null) {
            listener.onClear();
        }
    }
}
