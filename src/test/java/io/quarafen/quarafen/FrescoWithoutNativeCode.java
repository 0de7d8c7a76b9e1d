package io.quarafen.quarafen;

import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A desktop JVM has none of Fresco's native libraries (imagepipeline, native-imagetranscoder,
 * native-filters), so the app's Fresco.initialize(context) sets Fresco up as for a device without
 * them: pooled image bytes in Java memory (memory-type-java) and Fresco's own Java paths where it
 * asks whether to use native code (the JPEG transcoder, postprocessors' bitmap copy). Decoding
 * goes through the platform's BitmapFactory, as on any SDK 26+ device.
 */
@Implements(Fresco.class)
public class FrescoWithoutNativeCode {

    @Implementation
    protected static void initialize(Context context) {
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(context)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .build();
        Fresco.initialize(context, config, null, false);
    }
}
