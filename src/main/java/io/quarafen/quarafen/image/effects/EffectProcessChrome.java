/*
 * Builds a per-channel tone curve as a 256-entry lookup table and runs it over the bitmap's
 * pixels. It then passes the result through the levels script with a saturation matrix of 0.91 and
 * an input black point of 20. Data goes source allocation → LUT → intermAllocation → levels →
 * tempOut → a fresh bitmap, leaving the source bitmap unchanged and destroying every RenderScript
 * object before returning.
 */
package io.quarafen.quarafen.image.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicLUT;

public class EffectProcessChrome {

    public static Bitmap apply(
            Context context,
            Bitmap srcBitmap) {
        // The mutable copy has the source's size and config, so the final copyTo has a matching
        // target.
        Bitmap destBitmap = srcBitmap.copy(srcBitmap.getConfig(), true);
        RenderScript rs = RenderScript.create(context);
        Allocation srcAllocation = Allocation.createFromBitmap(
                rs,
                srcBitmap,
                Allocation.MipmapControl.MIPMAP_NONE,
                Allocation.USAGE_SCRIPT);
        Allocation intermAllocation;

        ScriptIntrinsicLUT lutScript = ScriptIntrinsicLUT.create(rs, Element.U8_4(rs));
        // Each index is mapped to fi in 0..1, and each curve's result is scaled back by 255 and
        // rounded by adding 0.5 before the int cast. Red is 0 for every i up to 61 (61/255 ≈
        // 0.239). At i = 255, red and green reach 255 while blue is 0.7406·255 ≈ 188.85, stored as
        // 189.
        for (int i = 0; i < 256; ++i) {
            float fi = (float) i / 255.f;

            float fir, fig, fib;

            if (fi < 0.24f)
                fir = 0.f;
            else if (fi < 0.42f)
                fir = (6.1966f * fi * fi) - (2.7009f * fi) + 0.2913f;
            else if (fi < 0.6f)
                fir = (17.854f * fi * fi * fi) - (37.694f * fi * fi) + (26.316f * fi) - 5.4763f;
            else
                fir = fi;
            lutScript.setRed(i, (int) (255.f * fir + 0.5f));

            if (fi < 0.5f)
                fig = -11.927f * fi * fi * fi * fi + 19.966f * fi * fi * fi - 9.5164f * fi * fi + 2.4776f * fi;
            else
                fig = 0.78f * fi + 0.22f;
            lutScript.setGreen(i, (int) (255.f * fig + 0.5f));

            if (fi < 0.39f)
                fib = 7.8549f * fi * fi * fi - 7.9932f * fi * fi + 3.3329f * fi;
            else
                fib = -0.6548f * fi * fi + 1.2020f * fi + 0.1934f;
            lutScript.setBlue(i, (int) (255.f * fib + 0.5f));
        }

        intermAllocation = Allocation.createTyped(
                rs,
                srcAllocation.getType());

        lutScript.forEach(srcAllocation, intermAllocation);

        // The input range starts at 20 with width 199, so the white point is 219; overInWMinInB
        // has to stay the reciprocal of that width.
        ScriptC_levels levels = new ScriptC_levels(rs);
        levels.set_gamma(1.f);
        levels.set_colorMat(ImageFilter.getSaturationMatrix(0.91f));
        levels.set_inBlack(20.f);
        levels.set_outBlack(0.f);
        levels.set_inWMinInB(199.f);
        levels.set_outWMinOutB(255.f);
        levels.set_overInWMinInB(1.f / 199.f);

        Allocation tempOut = Allocation.createTyped(
                rs,
                intermAllocation.getType());

        levels.forEach_root(intermAllocation, tempOut);

        tempOut.copyTo(destBitmap);

        tempOut.destroy();
        intermAllocation.destroy();
        srcAllocation.destroy();
        levels.destroy();
        lutScript.destroy();
        rs.destroy();

        return destBitmap;
    }

}
