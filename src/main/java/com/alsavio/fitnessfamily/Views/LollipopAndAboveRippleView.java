/*
 * Static helpers that give views touch-feedback backgrounds on API 21 and above. on() returns a
 * RippleBuilder. Its create() wraps the view's current background as the content of a
 * RippleDrawable with the chosen color and mask, and sets the maximum radius through reflection.
 * setSelectableBackground swaps in the theme's selectable drawable instead. Below Lollipop, or
 * when the builder is disabled, nothing changes and false is returned.
 */
package com.alsavio.fitnessfamily.Views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class LollipopAndAboveRippleView
{
    /**
     * A private constructor keeps the class static-only.
     */
    private LollipopAndAboveRippleView()
    {

    }

    public static RippleBuilder on(View view)
    {
        // Defaults to enabling the ripple on API 21 and above.
        return on(view, true);
    }

    public static RippleBuilder on(View view, boolean bForLollipopAndAbove)
    {
        return new RippleBuilder(view, bForLollipopAndAbove);
    }

    public static boolean setSelectableBackground(Context context, View view)
    {
        // Defaults to the borderless variant.
        return setSelectableBackground(context, view, true);
    }

    public static boolean setSelectableBackground(Context context, View view, boolean borderless)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            int attr[] = borderless
                    ? new int[] {android.R.attr.selectableItemBackgroundBorderless}
                    : new int[] {android.R.attr.selectableItemBackground};

            // The attribute resolves against the context's theme. The drawable at index 0 is read
            // before the TypedArray is recycled.
            TypedArray typedArray = context.obtainStyledAttributes(attr);
            Drawable selectableBackground = typedArray.getDrawable(0);
            typedArray.recycle();
            view.setBackground(selectableBackground);
            return true;
        }
        return false;
    }

    public static class RippleBuilder
    {
        /**
         * Package-visible and assigned only by create(). setRadius reads it.
         */
        RippleDrawable mRippleDrawable;
        private View mView;
        private boolean mForLollipopAndAbove;
        /**
         * Opaque black unless setColor is called.
         */
        private int mColor = Color.parseColor("#000000");
        /**
         * Stays 0 unless set, and 0 or below makes setRadius do nothing.
         */
        private int mMaxRadius;
        private Drawable mMask;

        public RippleBuilder(View view, boolean bForLollipopAndAbove)
        {
            mView = view;
            mForLollipopAndAbove = bForLollipopAndAbove;
        }

        public RippleBuilder setColor(int color)
        {
            mColor = color;
            return this;
        }

        public RippleBuilder setMask(Drawable mask)
        {
            mMask = mask;
            return this;
        }

        public RippleBuilder setMaxRadius(int maxRadius)
        {
            this.mMaxRadius = maxRadius;
            return this;
        }

        public boolean create()
        {
            if (mView != null && mForLollipopAndAbove && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                Drawable drawable = mView.getBackground();
                // The view's existing background becomes the ripple's content layer, so it still
                // draws under the ripple.
                mRippleDrawable = new RippleDrawable(ColorStateList.valueOf(mColor), drawable, mMask);
                setRadius(mMaxRadius);
                mView.setBackground(mRippleDrawable);
                return true;
            }
            return false;
        }

        private void setRadius(int maxRadius)
        {
            if (maxRadius > 0)
            {
                try
                {
                    // setMaxRadius(int) is looked up by reflection on the drawable's runtime
                    // class. Any failure is only printed, leaving the default radius, and create()
                    // still returns true.
                    Class rippleClass = Class.forName(mRippleDrawable.getClass().getName());
                    Method setMaxRadius = rippleClass.getMethod("setMaxRadius", new Class[] {int.class});
                    setMaxRadius.invoke(mRippleDrawable, maxRadius);
                }
                catch (ClassNotFoundException e)
                {
                    e.printStackTrace();
                }
                catch (NoSuchMethodException e)
                {
                    e.printStackTrace();
                }
                catch (InvocationTargetException e)
                {
                    e.printStackTrace();
                }
                catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
