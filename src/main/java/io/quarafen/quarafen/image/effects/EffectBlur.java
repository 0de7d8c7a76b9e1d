package io.quarafen.quarafen.image.effects;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Three box-blur passes over rows and columns, which together come close to a Gaussian blur.
 * Pixels beyond the edges repeat the edge pixel, so borders do not darken.
 */
public class EffectBlur {

    public static Bitmap apply(
            Context context,
            Bitmap srcBitmap,
            int radius) {

        int width = srcBitmap.getWidth();
        int height = srcBitmap.getHeight();
        int[] pixels = new int[width * height];
        int[] buffer = new int[width * height];
        srcBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int pass = 0; pass < 3; pass++) {
            // Rows: consecutive pixels, one line per row. Then columns: pixels a row apart.
            blurLines(pixels, buffer, width, height, radius, 1, width);
            blurLines(buffer, pixels, height, width, radius, width, 1);
        }

        Bitmap destBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        destBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return destBitmap;
    }

    /**
     * Replaces every pixel of each line by the mean of the 2 * radius + 1 pixels around it, with a
     * running sum per channel. Line k starts at k * lineStride and its pixels are step apart.
     */
    private static void blurLines(int[] in, int[] out, int length, int lines, int radius, int step, int lineStride) {
        int window = 2 * radius + 1;

        for (int line = 0; line < lines; line++) {
            int start = line * lineStride;
            int a = 0, r = 0, g = 0, b = 0;

            for (int i = -radius; i <= radius; i++) {
                int p = in[start + clamp(i, length) * step];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }

            for (int i = 0; i < length; i++) {
                out[start + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);

                // Slide the window one pixel on.
                int added = in[start + clamp(i + radius + 1, length) * step];
                int removed = in[start + clamp(i - radius, length) * step];
                a += (added >>> 24) - (removed >>> 24);
                r += ((added >> 16) & 0xff) - ((removed >> 16) & 0xff);
                g += ((added >> 8) & 0xff) - ((removed >> 8) & 0xff);
                b += (added & 0xff) - (removed & 0xff);
            }
        }
    }

    private static int clamp(int index, int length) {
        return Math.max(0, Math.min(length - 1, index));
    }
}
