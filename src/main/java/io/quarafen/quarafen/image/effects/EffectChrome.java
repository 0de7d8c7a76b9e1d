package io.quarafen.quarafen.image.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;

/**
 * Vivid colours: saturation 1.3, then contrast 1.15. Unlike EffectProcessChrome it keeps the
 * original colour balance.
 */
public class EffectChrome {

    public static Bitmap apply(
            Context context,
            Bitmap srcBitmap) {

        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(1.3f);
        matrix.postConcat(EffectColorMatrix.getContrastMatrix(1.15f));

        return EffectColorMatrix.apply(srcBitmap, matrix);
    }
}
