package io.quarafen.quarafen.image.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import io.quarafen.quarafen.interfaces.ResultCallback;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads an image from an http(s) URL or a local file path, shrinks it and blurs it, for use as a
 * backdrop. The callback gets the blurred bitmap, or null and the exception.
 */
public class BlurImageAsyncTask extends AsyncTask<Void, Void, Bitmap> {

    private static final int BLUR_RADIUS = 20;
    /**
     * Longest side, in pixels, before blurring; a backdrop needs no more, and the blur is cheaper.
     */
    private static final int MAX_SIZE = 400;

    private Context context;
    private String imagePath;
    private ResultCallback<Bitmap, Exception> callback;
    private Exception exception;

    public BlurImageAsyncTask(Context context, String imagePath, ResultCallback<Bitmap, Exception> callback) {
        this.context = context;
        this.imagePath = imagePath;
        this.callback = callback;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        try {
            Bitmap bitmap = decodeImage();
            if (bitmap == null) {
                throw new IOException("Cannot decode image " + imagePath);
            }

            float scale = (float) MAX_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (scale < 1.f) {
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                        Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)),
                        true);
                bitmap.recycle();
                bitmap = scaled;
            }

            Bitmap blurred = EffectBlur.apply(context, bitmap, BLUR_RADIUS);
            bitmap.recycle();
            return blurred;
        } catch (Exception e) {
            exception = e;
            return null;
        }
    }

    private Bitmap decodeImage() throws IOException {
        if (imagePath.startsWith("http")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(imagePath).openConnection();
            try (InputStream inputStream = connection.getInputStream()) {
                return BitmapFactory.decodeStream(inputStream);
            } finally {
                connection.disconnect();
            }
        }

        // Read the size first, so a large photo is decoded already reduced.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / MAX_SIZE);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(imagePath, options);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (callback != null) {
            callback.done(bitmap, exception);
        }
    }
}
