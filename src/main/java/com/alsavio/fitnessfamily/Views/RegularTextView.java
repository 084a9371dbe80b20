/*
 * TextView that sets the app's regular typeface in its constructor, so layouts need no font setup.
 */
package com.alsavio.fitnessfamily.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.alsavio.fitnessfamily.Managers.AppearanceManager;

/**
 * TextView that always uses the app's regular typeface from AppearanceManager.
 */
public class RegularTextView extends TextView {

    public RegularTextView(Context context) {
        // Routes the code-only constructor through the one that sets the font.
        this(context, null);
    }

    public RegularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Skipped in the layout editor's preview, which keeps the default typeface.
        if (!isInEditMode())
            setTypeface(AppearanceManager.sharedInstance().getTypefaceForFontType(AppearanceManager.FontsType.FontTypeRegular));
    }
}
