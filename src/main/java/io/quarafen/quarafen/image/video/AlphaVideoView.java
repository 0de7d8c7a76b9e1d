package io.quarafen.quarafen.image.video;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * Surface for a video overlay with transparency, drawn with OpenGL. Hosts forward their
 * lifecycle to it through GLSurfaceView's onResume() and onPause().
 */
public class AlphaVideoView extends GLSurfaceView {

    public AlphaVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
