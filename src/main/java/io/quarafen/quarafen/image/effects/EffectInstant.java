package io.quarafen.quarafen.image.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;

/**
 * An instant-camera print: slightly muted colours with a warm yellow cast and lifted blacks.
 */
public class EffectInstant {

    public static Bitmap apply(
            Context context,
            Bitmap srcBitmap) {

        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0.85f);
        matrix.postConcat(new ColorMatrix(new float[]{
                0.95f, 0, 0, 0, 20.f,
                0, 0.92f, 0, 0, 14.f,
                0, 0, 0.8f, 0, 18.f,
                0, 0, 0, 1, 0}));

        return EffectColorMatrix.apply(srcBitmap, matrix);
    }
}
