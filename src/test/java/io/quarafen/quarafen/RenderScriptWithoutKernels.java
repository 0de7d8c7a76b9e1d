package io.quarafen.quarafen;

import android.content.res.Resources;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A plain stand-in for RenderScript's kernels (the host's renderer, not rebuilt). Their bitcode
 * (levels.bc, vignette.bc) comes from the RenderScript compiler, which this build lacks, and
 * Robolectric's Android refuses ScriptC kernels. Here making a kernel gives it a handle, as
 * Robolectric's ShadowRenderScript does for intrinsics and allocations, and running it, like
 * those, changes no pixel: an effect hands its photo back as it came.
 */
@Implements(ScriptC.class)
public class RenderScriptWithoutKernels {

    @Implementation
    protected static long internalCreate(RenderScript rs, Resources resources, int resourceID) {
        return 1;
    }
}
