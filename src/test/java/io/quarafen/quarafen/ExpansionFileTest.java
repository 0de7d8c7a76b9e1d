package io.quarafen.quarafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;

import io.quarafen.quarafen.io.expansion.ApkExpansionUtils;
import io.quarafen.quarafen.model.Flyer;

/** A flyer's background artwork comes out of the APK expansion file. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExpansionFileTest {

    @Test
    public void flyerBackgroundIsReadFromTheExpansionFile() throws Exception {
        ShowApp.provideExpansionFile();
        Context context = RuntimeEnvironment.getApplication();
        Uri uri = ApkExpansionUtils.getDrawableUri(context, Flyer.getBackgroundFilename(10001) + ".jpg", false);
        Bitmap fromExpansion;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            fromExpansion = BitmapFactory.decodeStream(in);
        }
        assertNotNull(fromExpansion);
        Bitmap bundled = BitmapFactory.decodeResource(context.getResources(), R.drawable.flyer_bg_10001_stella);
        assertEquals(bundled.getPixel(bundled.getWidth() / 2, bundled.getHeight() / 2),
                fromExpansion.getPixel(fromExpansion.getWidth() / 2, fromExpansion.getHeight() / 2));
    }
}
