package io.quarafen.quarafen.image.effects;

import android.renderscript.Allocation;
import android.renderscript.FieldPacker;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

/**
 * Java glue of the RenderScript kernel "vignette" (the class the RenderScript compiler reflects from
 * vignette.rs): darkens the picture towards its edges. Its compiled bitcode, res/raw/vignette.bc,
 * comes from that compiler, which this build does not have.
 */
public class ScriptC_vignette extends ScriptC {
    private static final int INVOKE_INIT_VIGNETTE = 0;
    private static final int KERNEL_ROOT = 0;

    public ScriptC_vignette(RenderScript rs) {
        super(rs, rs.getApplicationContext().getResources(), rs.getApplicationContext().getResources()
                .getIdentifier("vignette", "raw", rs.getApplicationContext().getPackageName()));
    }

    public void invoke_init_vignette(long dimX, long dimY, float centerX, float centerY,
                                     float desiredScale, float desiredShade, float desiredSlope) {
        FieldPacker fp = new FieldPacker(28);
        fp.addU32(dimX);
        fp.addU32(dimY);
        fp.addF32(centerX);
        fp.addF32(centerY);
        fp.addF32(desiredScale);
        fp.addF32(desiredShade);
        fp.addF32(desiredSlope);
        invoke(INVOKE_INIT_VIGNETTE, fp);
    }

    public void forEach_root(Allocation ain, Allocation aout) {
        forEach(KERNEL_ROOT, ain, aout, null);
    }
}
