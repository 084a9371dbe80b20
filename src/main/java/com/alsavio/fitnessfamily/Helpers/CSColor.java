package com.alsavio.fitnessfamily.Helpers;

import android.graphics.Color;

/**
 * Colour helpers: components given on a 0..1 scale.
 */
public class CSColor {

    public static int parseColor(String colorString) {
        return Color.parseColor(colorString);
    }

    public static int rgba(float red, float green, float blue, float alpha) {
        return Color.argb(Math.round(alpha * 255), Math.round(red * 255), Math.round(green * 255), Math.round(blue * 255));
    }
}
