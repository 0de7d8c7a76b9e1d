/*
 * Downloads an image from a URL on a background thread and hands the decoded Bitmap to a callback
 * on the main thread. doInBackground stores any failure in the error field instead of throwing,
 * and onPostExecute passes both the bitmap and that error to the callback. On failure the bitmap
 * is null and error is set; on success the bitmap is set and error is null. As with any AsyncTask,
 * each instance is executed once.
 */
package io.quarafen.quarafen.io;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import io.quarafen.quarafen.interfaces.ResultCallback;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadImageAsyncTask extends AsyncTask<Void, Void, Bitmap> {

    private String imageUrl;
    private ResultCallback<Bitmap, Exception> callback;
    private Exception error;

    public DownloadImageAsyncTask(final String imageUrl, final ResultCallback<Bitmap, Exception> callback) {
        this.imageUrl = imageUrl;
        this.callback = callback;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        Bitmap bitmap = null;
        try {
            URL url = new URL(imageUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            inputStream = urlConnection.getInputStream();
            bitmap = BitmapFactory.decodeStream(inputStream);
            // decodeStream returns null for data it cannot decode, so that case is turned into an
            // error just like a network failure.
            if (bitmap == null) {
                throw new Exception("Unable to decode image");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // Catching Throwable also covers errors such as OutOfMemoryError during decoding;
            // anything that is not an Exception is wrapped so it fits the callback's Exception
            // type.
            error = e instanceof Exception ? (Exception) e : new Exception(e);
        } finally {
            // Cleanup failures are only logged, so they neither overwrite error nor discard a
            // bitmap that was already decoded.
            try {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        // The callback is optional; when it is null the result is dropped.
        if (callback != null) {
            callback.done(bitmap, error);
        }
    }
}
