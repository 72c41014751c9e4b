/*
 * Loads a typeface from a font file path, returning Typeface.DEFAULT for a null path or when
 * createFromFile throws, so file errors are logged rather than thrown.
 */
package com.prilaren.indie.util;

import android.graphics.Typeface;

public class FontUtil {

    public static Typeface loadTypeface(String fontPath) {
        Typeface typeface;
        if (fontPath == null) {
            typeface = Typeface.DEFAULT;
        } else {
            try {
                typeface = Typeface.createFromFile(fontPath);
            } catch (Exception e) {
                e.printStackTrace();
                typeface = Typeface.DEFAULT;
            }
        }
        return typeface;
    }
}
