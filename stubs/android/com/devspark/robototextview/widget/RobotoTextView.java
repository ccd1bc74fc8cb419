// Stand-in: the library's own RobotoTextView extends the old support library's AppCompatTextView,
// which cannot load beside AndroidX. This small TextView subclass keeps its name and applies the
// Roboto typeface from the library's RobotoTypefaces (served) the same way.
package com.devspark.robototextview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.devspark.robototextview.RobotoTypefaces;

public class RobotoTextView extends TextView {

    public RobotoTextView(Context context) {
        this(context, null);
    }

    public RobotoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            RobotoTypefaces.setUpTypeface(this, context, attrs);
        }
    }
}
