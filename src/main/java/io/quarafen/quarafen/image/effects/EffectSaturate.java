/*
 * Runs the levels script over a copy of the bitmap with a saturation matrix built from 1.6, gamma
 * 1, and a full 0..255 input and output range, then returns the new bitmap and leaves the source
 * unchanged.
 */
package io.quarafen.quarafen.image.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Matrix3f;
import android.renderscript.RenderScript;

public class EffectSaturate {

    /**
     * These defaults are shared by every call and nothing here changes them, so each call uses the
     * same settings.
     */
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

        Allocation outAllocation = Allocation.createTyped(
                rs,
                pixelsAllocation.getType());

        float gamma = mGamma;
        float inBlack = mInBlack;
        float inWhite = mInWhite;
        float outBlack = mOutBlack;
        float outWhite = mOutWhite;
        float satController = mSaturation;
        // These derived values go to the script in place of the white points. With the defaults
        // both widths are 255 and the reciprocal is 1/255. inWhite must differ from inBlack, or
        // the reciprocal becomes infinite.
        float inWMinInB = inWhite - inBlack;
        float outWMinOutB = outWhite - outBlack;
        float overInWMinInB = 1.f / inWMinInB;

        ScriptC_levels levels = new ScriptC_levels(rs);
        Matrix3f matrix = ImageFilter.getSaturationMatrix(satController);

        levels.set_gamma(gamma);
        levels.set_colorMat(matrix);
        levels.set_inBlack(inBlack);
        levels.set_outBlack(outBlack);
        levels.set_inWMinInB(inWMinInB);
        levels.set_outWMinOutB(outWMinOutB);
        levels.set_overInWMinInB(overInWMinInB);

        // Reads pixelsAllocation and writes outAllocation, which was created with the same type,
        // so each input pixel has a matching output slot.
        levels.forEach_root(pixelsAllocation, outAllocation);

        outAllocation.copyTo(destBitmap);

        pixelsAllocation.destroy();
        outAllocation.destroy();
        levels.destroy();
        rs.destroy();

        return destBitmap;
    }
}
