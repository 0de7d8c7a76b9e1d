package io.quarafen.quarafen.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Replaces one of Typeface's static typefaces (DEFAULT, MONOSPACE, ...) with a font from the
 * assets, so every view that falls back to it uses that font.
 */
public class FontsOverride {

    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetPath) {
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontAssetPath);
        try {
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            field.setAccessible(true);
            field.set(null, typeface);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // The system font stays in place
            Log.e("Quarafen - Fonts", "Could not replace Typeface." + staticTypefaceFieldName, e);
        }
    }
}
