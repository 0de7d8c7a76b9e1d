package io.quarafen.quarafen.image.effects;

import android.renderscript.Allocation;
import android.renderscript.FieldPacker;
import android.renderscript.Matrix3f;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

/**
 * Java glue of the RenderScript kernel "levels" (the class the RenderScript compiler reflects from
 * levels.rs): per-pixel input/output levels, gamma and a colour matrix. Its compiled bitcode,
 * res/raw/levels.bc, comes from that compiler, which this build does not have.
 */
public class ScriptC_levels extends ScriptC {
    private static final int SLOT_IN_BLACK = 0;
    private static final int SLOT_OUT_BLACK = 1;
    private static final int SLOT_IN_W_MIN_IN_B = 2;
    private static final int SLOT_OUT_W_MIN_OUT_B = 3;
    private static final int SLOT_OVER_IN_W_MIN_IN_B = 4;
    private static final int SLOT_GAMMA = 5;
    private static final int SLOT_COLOR_MAT = 6;
    private static final int KERNEL_ROOT = 0;

    public ScriptC_levels(RenderScript rs) {
        super(rs, rs.getApplicationContext().getResources(), rs.getApplicationContext().getResources()
                .getIdentifier("levels", "raw", rs.getApplicationContext().getPackageName()));
    }

    public void set_inBlack(float v) {
        setVar(SLOT_IN_BLACK, v);
    }

    public void set_outBlack(float v) {
        setVar(SLOT_OUT_BLACK, v);
    }

    public void set_inWMinInB(float v) {
        setVar(SLOT_IN_W_MIN_IN_B, v);
    }

    public void set_outWMinOutB(float v) {
        setVar(SLOT_OUT_W_MIN_OUT_B, v);
    }

    public void set_overInWMinInB(float v) {
        setVar(SLOT_OVER_IN_W_MIN_IN_B, v);
    }

    public void set_gamma(float v) {
        setVar(SLOT_GAMMA, v);
    }

    public void set_colorMat(Matrix3f v) {
        FieldPacker fp = new FieldPacker(36);
        fp.addMatrix(v);
        setVar(SLOT_COLOR_MAT, fp);
    }

    public void forEach_root(Allocation ain, Allocation aout) {
        forEach(KERNEL_ROOT, ain, aout, null);
    }
}
