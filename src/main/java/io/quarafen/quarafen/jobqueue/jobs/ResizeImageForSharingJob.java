/*
 * Resizes one image at high priority through ImageUtils, passing the "default" setting and a size
 * argument of 1936, then reports the resulting path to the callback. A null path is reported
 * together with an exception naming the original path. Failures are cancelled, not retried.
 */
package io.quarafen.quarafen.jobqueue.jobs;

import android.content.Context;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import io.quarafen.quarafen.interfaces.ResultCallback;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.ImageUtils;

public class ResizeImageForSharingJob extends Job {

	private String originalFilePath;
	/**
	 * The Context is held on the job for the resize call; the Params don't request persistence, so
	 * the job isn't stored.
	 */
	private Context context;
	private ResultCallback<String, Exception> callback;
	private int storageType;

	public ResizeImageForSharingJob(Context context, String originalFilePath, int storageType, ResultCallback<String, Exception> callback) {
		super(new Params(Priority.HIGH));
		this.context = context;
		this.originalFilePath = originalFilePath;
		this.storageType = storageType;
		this.callback = callback;
	}

	@Override
	public void onAdded() {}

	@Override
	public void onRun() throws Throwable {
		String resizedPath = ImageUtils.resizeImage(originalFilePath, "default", 1936, storageType, context);
		// With no callback the resized path is dropped.
		if (callback != null) {
			callback.done(resizedPath, resizedPath == null ? new Exception("Incorrect image path: " + originalFilePath) : null);
		}
	}

	@Override
	protected void onCancel(int cancelReason, Throwable throwable) {}

	@Override
	protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
		return RetryConstraint.CANCEL;
	}
}
