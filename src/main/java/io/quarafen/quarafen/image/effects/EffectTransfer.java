/*
 * Applies a fixed per-channel tone curve through a 256-entry lookup table, then runs the levels
 * script at saturation 0.73 with a 0..255 input and output range. The result is written into a
 * copy of the bitmap, leaving the source unchanged.
 */
package io.quarafen.quarafen.image.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicLUT;

public class EffectTransfer {

    public static Bitmap apply(
            Context context,
            Bitmap srcBitmap) {

        Bitmap destBitmap = srcBitmap.copy(srcBitmap.getConfig(), true);
        RenderScript rs = RenderScript.create(context);
        Allocation srcAllocation = Allocation.createFromBitmap(
                rs,
                srcBitmap,
                Allocation.MipmapControl.MIPMAP_NONE,
                Allocation.USAGE_SCRIPT);
        Allocation intermAllocation;

        ScriptIntrinsicLUT lutScript = ScriptIntrinsicLUT.create(rs, Element.U8_4(rs));
        for (int i = 0; i < 256; ++i) {
            float fi = (float) i / 255.f;

            float fir, fig, fib;

            // Red is quadratic up to fi = 0.37 and an inverted parabola above it, and the two
            // halves nearly meet there (0.4107 vs 0.4071). At i = 255 red is 1 − 0.14² = 0.9804,
            // stored as 250.
            if (fi <= 0.37f)
                fir = 3.f * fi * fi;
            else
                fir = 1.f - (1.14f - fi) * (1.14f - fi);
            lutScript.setRed(i, (int) (255.f * fir + 0.5f));

            // At i = 255 green is 0.9401 and blue is 0.94, both stored as 240 after scaling by 255
            // and adding 0.5, so no channel reaches 255.
            fig = -0.8827f * fi * fi * fi + 0.6141f * fi * fi + 1.2087f * fi;
            lutScript.setGreen(i, (int) (255.f * fig + 0.5f));

            fib = -0.4188f * fi * fi + 1.3588f * fi;
            lutScript.setBlue(i, (int) (255.f * fib + 0.5f));
        }

        intermAllocation = Allocation.createTyped(
                rs,
                srcAllocation.getType());

        lutScript.forEach(srcAllocation, intermAllocation);

        ScriptC_levels levels = new ScriptC_levels(rs);
        levels.set_gamma(1.f);
        levels.set_colorMat(ImageFilter.getSaturationMatrix(0.73f));
        levels.set_inBlack(0.f);
        levels.set_outBlack(0.f);
        // Input and output both span 0..255 here, unlike the 20..219 input range used by
        // EffectProcessChrome.
        levels.set_inWMinInB(255.f);
        levels.set_outWMinOutB(255.f);
        levels.set_overInWMinInB(1.f / 255.f);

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
