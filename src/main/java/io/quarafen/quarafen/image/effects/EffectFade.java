package io.quarafen.quarafen.image.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;

/**
 * Washed-out colours: saturation 0.75, then the range is squeezed into 25 to 229, so blacks turn
 * grey and whites dim.
 */
public class EffectFade {

    public static Bitmap apply(
            Context context,
            Bitmap srcBitmap) {

        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0.75f);
        matrix.postConcat(new ColorMatrix(new float[]{
                0.8f, 0, 0, 0, 25.f,
                0, 0.8f, 0, 0, 25.f,
                0, 0, 0.8f, 0, 25.f,
                0, 0, 0, 1, 0}));

        return EffectColorMatrix.apply(srcBitmap, matrix);
    }
}
