package io.quarafen.quarafen.image.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;

/**
 * Black and white with contrast 1.4, for deeper blacks and brighter whites than EffectGrayscale.
 */
public class EffectGrayscaleContrast {

    public static Bitmap apply(
            Context context,
            Bitmap srcBitmap) {

        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0.f);
        matrix.postConcat(EffectColorMatrix.getContrastMatrix(1.4f));

        return EffectColorMatrix.apply(srcBitmap, matrix);
    }
}
