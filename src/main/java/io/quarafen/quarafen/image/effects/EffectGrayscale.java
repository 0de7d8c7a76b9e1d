package io.quarafen.quarafen.image.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;

/**
 * Black and white: every channel becomes the pixel's luminance.
 */
public class EffectGrayscale {

    public static Bitmap apply(
            Context context,
            Bitmap srcBitmap) {

        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0.f);

        return EffectColorMatrix.apply(srcBitmap, matrix);
    }
}
