/*
 * Chains two RenderScript passes over a copy of the bitmap. The first is the levels script with
 * the same 1.6 saturation and full-range settings as EffectSaturate, and the second is the
 * vignette script with the same constants as EffectVignette. Data goes pixelsAllocation →
 * saturationOut → vignetteOut → destBitmap, and the second pass reads the first pass's output, so
 * the two forEach calls must stay in this order. All allocations, scripts and the context are
 * destroyed before the result is returned.
 */
package io.quarafen.quarafen.image.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Matrix3f;
import android.renderscript.RenderScript;

public class EffectSaturateVignette {

    private static float mGamma = 1.0f;
    private static float mInBlack = 0;
    private static float mInWhite = 255.f;
    private static float mOutBlack = 0;
    private static float mOutWhite = 255.f;
    private static float mSaturation = 1.6f;

    public static Bitmap apply(
            Context context,
            Bitmap srcBitmap) {

        Bitmap destBitmap = srcBitmap.copy(srcBitmap.getConfig(), true);
        RenderScript rs = RenderScript.create(context);
        Allocation pixelsAllocation = Allocation.createFromBitmap(
                rs,
                srcBitmap,
                Allocation.MipmapControl.MIPMAP_NONE,
                Allocation.USAGE_SCRIPT);

        ScriptC_levels levels = new ScriptC_levels(rs);

        float gamma = mGamma;
        float inBlack = mInBlack;
        float inWhite = mInWhite;
        float outBlack = mOutBlack;
        float outWhite = mOutWhite;
        float satController = mSaturation;
        // With the defaults this gives widths of 255 and a reciprocal of 1/255.
        float inWMinInB = inWhite - inBlack;
        float outWMinOutB = outWhite - outBlack;
        float overInWMinInB = 1.f / inWMinInB;

        Matrix3f matrix = ImageFilter.getSaturationMatrix(satController);

        levels.set_gamma(gamma);
        levels.set_colorMat(matrix);
        levels.set_inBlack(inBlack);
        levels.set_outBlack(outBlack);
        levels.set_inWMinInB(inWMinInB);
        levels.set_outWMinOutB(outWMinOutB);
        levels.set_overInWMinInB(overInWMinInB);

        Allocation saturationOut = Allocation.createTyped(
                rs,
                pixelsAllocation.getType());

        levels.forEach_root(pixelsAllocation, saturationOut);

        ScriptC_vignette vignette = new ScriptC_vignette(rs);

        // The vignette is initialised with width and height from saturationOut's type before its
        // kernel runs. These match the source bitmap because every allocation here shares the
        // source's type.
        vignette.invoke_init_vignette(
                saturationOut.getType().getX(),
                saturationOut.getType().getY(),
                0.5f,
                0.5f,
                0.70f,
                0.2f,
                20.f);

        Allocation vignetteOut = Allocation.createTyped(
                rs,
                saturationOut.getType());

        vignette.forEach_root(saturationOut, vignetteOut);

        vignetteOut.copyTo(destBitmap);

        vignetteOut.destroy();
        saturationOut.destroy();
        pixelsAllocation.destroy();
        vignette.destroy();
        levels.destroy();
        rs.destroy();

        return destBitmap;
    }
}
