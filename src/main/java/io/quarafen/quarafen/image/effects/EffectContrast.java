package io.quarafen.quarafen.image.effects;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Contrast 1.3 around mid-grey: a value of 228 becomes 258, clamped to 255, and 28 becomes -2,
 * clamped to 0.
 */
public class EffectContrast {

    public static Bitmap apply(
            Context context,
            Bitmap srcBitmap) {

        return EffectColorMatrix.apply(srcBitmap, EffectColorMatrix.getContrastMatrix(1.3f));
    }
}
