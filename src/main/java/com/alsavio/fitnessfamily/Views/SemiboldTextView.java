/*
 * Text view whose constructors all chain into the three-argument one, which applies the semibold
 * typeface from AppearanceManager.
 */
package com.alsavio.fitnessfamily.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.alsavio.fitnessfamily.Managers.AppearanceManager;

public class SemiboldTextView extends TextView {

    public SemiboldTextView(Context context) {
        this(context, null);
    }

    public SemiboldTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SemiboldTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // In layout editor previews isInEditMode is true, so the typeface lookup is skipped and
        // the default font is shown.
        if (!isInEditMode())
            setTypeface(AppearanceManager.sharedInstance().getTypefaceForFontType(AppearanceManager.FontsType.FontTypeSemiBold));
    }
}
