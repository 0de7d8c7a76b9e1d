package io.quarafen.quarafen.image.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/**
 * A warm vintage tone: each channel is half the original and half the classic sepia mix. Also
 * draws the other colour-matrix effects, through {@link #apply(Bitmap, ColorMatrix)}.
 */
public class EffectColorMatrix {

    public static Bitmap apply(
            Context context,
            Bitmap srcBitmap) {

        ColorMatrix matrix = new ColorMatrix(new float[]{
                0.697f, 0.385f, 0.095f, 0, 0,
                0.175f, 0.843f, 0.084f, 0, 0,
                0.136f, 0.267f, 0.566f, 0, 0,
                0, 0, 0, 1, 0});

        return apply(srcBitmap, matrix);
    }

    /**
     * Draws srcBitmap through the matrix into a new ARGB_8888 bitmap; srcBitmap is left as it is.
     */
    static Bitmap apply(Bitmap srcBitmap, ColorMatrix matrix) {
        Bitmap destBitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(destBitmap).drawBitmap(srcBitmap, 0, 0, paint);
        return destBitmap;
    }

    /**
     * Scales every colour channel by contrast around mid-grey (128), which stays put.
     */
    static ColorMatrix getContrastMatrix(float contrast) {
        float translate = 128.f * (1.f - contrast);
        return new ColorMatrix(new float[]{
                contrast, 0, 0, 0, translate,
                0, contrast, 0, 0, translate,
                0, 0, contrast, 0, translate,
                0, 0, 0, 1, 0});
    }
}
