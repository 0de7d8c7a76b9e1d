/*
 * A network-requiring, persisted job that holds an image id, a file URI, and the upload form
 * fields copied from UploadData. Its retry rule cancels ApiExceptions with a 4xx status and
 * retries every other throwable.
 */
package io.quarafen.quarafen.jobqueue.jobs;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.UploadData;

public class UploadImageJob extends Job {

	/**
	 * The fields are plain Strings copied from UploadData in the constructor; with a null
	 * uploadData all six form fields stay null.
	 */
	private String id, fileUri, url, accessKeyId, key, policy, signature, successRedirectUrl;

	/**
	 * The constructor is protected, so the job can only be created from a subclass or from within
	 * this package.
	 */
	protected UploadImageJob(String id, String fileUri, UploadData uploadData) {
		super(new Params(Priority.MID).requireNetwork().persist());
		this.id = id;
		this.fileUri = fileUri;
		if (uploadData != null) {
			this.url = uploadData.getUrl();
			this.accessKeyId = uploadData.getAccessKeyId();
			this.key = uploadData.getKey();
			this.policy = uploadData.getPolicy();
			this.signature = uploadData.getSignature();
			this.successRedirectUrl = uploadData.getSuccessRedirectUrl();
		}
	}

	@Override
	public void onAdded() {}

	@Override
	public void onRun() throws Throwable {
	}

	@Override
	protected void onCancel(int cancelReason, Throwable throwable) {}

	@Override
	protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
		//Client errors won't succeed on retry
		if (throwable instanceof ApiException) {
			int status = ((ApiException) throwable).getHttpStatusCode();
			// A 404 or 403 cancels the job, while a 500 or 503 falls through to RETRY, as does any
			// throwable that isn't an ApiException.
			if (status >= 400 && status < 500) {
				return RetryConstraint.CANCEL;
			}
		}
		return RetryConstraint.RETRY;

	}
}
