/*
 * Routes an effect by its string name to the matching effect class, builds the on-disk path for a
 * filtered image, and builds the saturation matrix that several effects give to the levels script.
 * applyEffect consumes its input bitmap: it recycles it once the switch finishes and returns
 * whatever bitmap the chosen effect produced.
 */
package io.quarafen.quarafen.image.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Matrix3f;

import io.quarafen.quarafen.utils.DiskUtils;

import java.io.File;

public class ImageFilter {

    private static final int DEFAULT_BLUR_RADIUS = 20;

    /**
     * These are the keys applyEffect accepts, and each one selects one case of its switch.
     */
    public final static String EFFECT_BLUR = "effect_blur";
    public final static String EFFECT_CHROME = "effect_chrome";
    public final static String EFFECT_COLOR_MATRIX = "effect_color_matrix";
    public static final String EFFECT_CONTRAST = "effect_contrast";
    public static final String EFFECT_CROSS_PROCESS = "effect_cross_process";
    public static final String EFFECT_FADE = "effect_fade";
    public static final String EFFECT_GRAYSCALE = "effect_grayscale";
    public static final String EFFECT_GRAYSCALE_CONTRAST = "effect_grayscale_contrast";
    public static final String EFFECT_INSTANT = "effect_instant";
    public static final String EFFECT_NONE = "effect_none";
    public static final String EFFECT_PROCESS_CHROME = "effect_process_chrome";
    public static final String EFFECT_SATURATE = "effect_saturate";
    public static final String EFFECT_SATURATE_VIGNETTE = "effect_saturate_vignette";
    public static final String EFFECT_TRANSFER = "effect_transfer";
    public static final String EFFECT_VIGNETTE = "effect_vignette";
    private static final String FILE_EXTENSION = ".jpg";

    /**
     * A null effectName throws NullPointerException from the String switch. A name that matches no
     * case leaves output null. Callers must keep the returned bitmap and must not use the one they
     * passed in.
     */
    public static Bitmap applyEffect(Context context, Bitmap bitmap, String effectName) {

        Bitmap output = null;

        switch (effectName) {

            case EFFECT_BLUR:
                output = EffectBlur.apply(context, bitmap, DEFAULT_BLUR_RADIUS);
                break;

            case EFFECT_CHROME:
                output = EffectChrome.apply(context, bitmap);
                break;

            case EFFECT_COLOR_MATRIX:
                output = EffectColorMatrix.apply(context, bitmap);
                break;

            case EFFECT_CONTRAST:
                output = EffectContrast.apply(context, bitmap);
                break;

            case EFFECT_CROSS_PROCESS:
                output = EffectCrossProcess.apply(context, bitmap);
                break;

            case EFFECT_FADE:
                output = EffectFade.apply(context, bitmap);
                break;

            case EFFECT_GRAYSCALE:
                output = EffectGrayscale.apply(context, bitmap);
                break;

            case EFFECT_GRAYSCALE_CONTRAST:
                output = EffectGrayscaleContrast.apply(context, bitmap);
                break;

            case EFFECT_INSTANT:
                output = EffectInstant.apply(context, bitmap);
                break;

            case EFFECT_PROCESS_CHROME:
                output = EffectProcessChrome.apply(context, bitmap);
                break;

            case EFFECT_SATURATE:
                output = EffectSaturate.apply(context, bitmap);
                break;

            case EFFECT_SATURATE_VIGNETTE:
                output = EffectSaturateVignette.apply(context, bitmap);
                break;

            case EFFECT_TRANSFER:
                output = EffectTransfer.apply(context, bitmap);
                break;

            case EFFECT_VIGNETTE:
                output = EffectVignette.apply(context, bitmap);
                break;
        }

        // This runs whether or not a case matched, so an unknown name still recycles the input
        // while returning null.
        bitmap.recycle();

        return output;
    }

    /**
     * The path is the storage directory followed by flavorName, an underscore, imageId and .jpg,
     * so flavorName "a" with imageId "7" gives <dir>/a_7.jpg. The file is neither created nor
     * checked here.
     */
    public static File getFlavorFile(Context context, String flavorName, String imageId) {
        File baseDirectory = DiskUtils.getStorageDirectory(
                context,
                4);
        return new File(
                baseDirectory.getPath() +
                        File.separator +
                        flavorName +
                        "_" +
                        imageId +
                        FILE_EXTENSION);
    }

    /**
     * Entries come from the luma weights 0.299, 0.587 and 0.114 scaled by 1 − s, with s added on
     * the diagonal. s = 1 gives the identity matrix. s = 1.6 gives a diagonal red entry of −0.1794
     * + 1.6 = 1.4206 and red off-diagonal entries of −0.1794. For any second index the three
     * entries sum to (1 − s) + s = 1, because the weights add to 1.
     */
    public static Matrix3f getSaturationMatrix(float gSaturation) {

        float gS1 = 1.f - gSaturation;
        float gSr = 0.299f * gS1;
        float gSg = 0.587f * gS1;
        float gSb = 0.114f * gS1;

        Matrix3f mat = new Matrix3f();

        mat.set(0, 0, gSr + gSaturation);
        mat.set(0, 1, gSr);
        mat.set(0, 2, gSr);

        mat.set(1, 0, gSg);
        mat.set(1, 1, gSg + gSaturation);
        mat.set(1, 2, gSg);

        mat.set(2, 0, gSb);
        mat.set(2, 1, gSb);
        mat.set(2, 2, gSb + gSaturation);

        return mat;
    }
}
