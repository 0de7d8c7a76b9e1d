/*
 * Downloads one image with OkHttp once network is available, writes the body to a new image file
 * whose format follows the URL's extension, and posts ImageHasBeenSaved with the file path. A
 * throwable from onRun reaches shouldReRunOnThrowable, which logs it and, when it is an Exception,
 * posts ImageHasBeenSaved carrying that exception before cancelling.
 */
package io.quarafen.quarafen.jobqueue.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import io.quarafen.quarafen.events.ImageHasBeenSaved;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.DiskUtils;
import io.quarafen.quarafen.utils.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class SaveImageToLibraryJob extends Job {

	private String imageUrl;

	public SaveImageToLibraryJob(String imageUrl) {
		super(new Params(Priority.LOW).requireNetwork());
		this.imageUrl = imageUrl;
	}

	@Override
	public void onAdded() {}

	@Override
	public void onRun() throws Throwable {
		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder()
			.url(imageUrl)
			.build();

		// From here on, the finally below closes the response on every path, including the failure
		// throw for an unsuccessful status.
		Response response = client.newCall(request).execute();
		try {
			if (!response.isSuccessful()) {
				throw new IOException("Failed to load image: " + response);
			}
			// The extension is taken from the URL path only and lowercased, so a link ending in
			// pic.PNG?x=1 yields png.
			String extension = ImageUtils.getExtension(new URL(imageUrl).getPath()).toLowerCase();
			DiskUtils.FileFormat fileFormat;
			switch (extension) {
				case "gif":
					fileFormat = DiskUtils.FileFormat.GIF;
					break;
				case "png":
					fileFormat = DiskUtils.FileFormat.PNG;
					break;
				// Any other extension is saved as JPG.
				default:
					fileFormat = DiskUtils.FileFormat.JPG;
					break;
			}
			File imageFile = DiskUtils.createImageFile(getApplicationContext(), 3, null, fileFormat);
			FileOutputStream fos = new FileOutputStream(imageFile);
			try {
				// The whole body is read into memory and then written in one call.
				fos.write(response.body().bytes());
			}
			catch (IOException e) {
				// A failed write deletes the partial file before rethrowing, so the failure event
				// doesn't leave a broken image behind.
				imageFile.delete();
				throw e;
			}
			finally {
				fos.close();
			}
			EventBus.getDefault().post(new ImageHasBeenSaved(imageFile.getAbsolutePath(), null));
		}
		finally {
			response.close();
		}
	}

	@Override
	protected void onCancel(int cancelReason, Throwable throwable) {}

	@Override
	protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
		Log.e("Quarafen", "Failed to save image: " + throwable.getMessage(), throwable);
		// Only an Exception fits the event's error field; an Error is logged and cancelled without
		// posting an event.
		if (throwable instanceof Exception) {
			EventBus.getDefault().post(new ImageHasBeenSaved(null, (Exception) throwable));
		}
		return RetryConstraint.CANCEL;
	}
}
