package io.quarafen.quarafen.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads each font of assets/fonts/ once; later calls with the same file name get the same
 * Typeface.
 */
public class FontCache {

    private static final Map<String, Typeface> typefaces = new HashMap<>();

    public static synchronized Typeface getTypeface(Context context, String fontFileName) {
        Typeface typeface = typefaces.get(fontFileName);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFileName);
            typefaces.put(fontFileName, typeface);
        }
        return typeface;
    }
}
