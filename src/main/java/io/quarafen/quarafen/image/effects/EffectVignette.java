/*
 * Runs the vignette script once over a copy of the bitmap and returns the result, leaving the
 * source unchanged. The script is initialised with the image size before its kernel runs, and
 * every RenderScript object is destroyed afterwards.
 */
package io.quarafen.quarafen.image.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

public class EffectVignette {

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

        ScriptC_vignette vignette = new ScriptC_vignette(rs);

        // Width and height come from the source allocation's type, and the other five constants
        // match the ones EffectSaturateVignette uses.
        vignette.invoke_init_vignette(
                pixelsAllocation.getType().getX(),
                pixelsAllocation.getType().getY(),
                0.5f,
                0.5f,
                0.70f,
                0.2f,
                20.f);

        vignette.forEach_root(pixelsAllocation, outAllocation);

        outAllocation.copyTo(destBitmap);

        vignette.destroy();
        outAllocation.destroy();
        pixelsAllocation.destroy();
        rs.destroy();

        return destBitmap;
    }

}
