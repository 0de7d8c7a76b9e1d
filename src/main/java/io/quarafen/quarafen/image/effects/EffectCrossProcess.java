package io.quarafen.quarafen.image.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;

/**
 * The look of film developed in the wrong chemicals: red and green gain contrast while blue is
 * flattened and lifted, which gives yellow highlights and blue shadows.
 */
public class EffectCrossProcess {

    public static Bitmap apply(
            Context context,
            Bitmap srcBitmap) {

        ColorMatrix matrix = new ColorMatrix(new float[]{
                1.2f, 0, 0, 0, -25.f,
                0, 1.1f, 0, 0, -12.f,
                0, 0, 0.75f, 0, 30.f,
                0, 0, 0, 1, 0});

        return EffectColorMatrix.apply(srcBitmap, matrix);
    }
}
