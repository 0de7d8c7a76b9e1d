/*
 * Re-triggers uploads of pending flyers, throttled by a timestamp kept in AuthUtils. A flyer whose
 * event is found gets one of two actions. With no Upload record, its flyer is created through the
 * API. If the record's last try is older than the cutoff, the upload is pointed at the final video
 * or image URL and restarted. In either case a custom image with a local path is uploaded again
 * when its own record is missing or stale. Each triggered upload marks the flyer "uploading", and
 * a cancellation is only logged.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.Flyer;
import io.quarafen.quarafen.model.Upload;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.Constants;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;

import java.util.List;

public class CheckIfFlyersShouldBeReUploaded extends BaseApiJob {

	public CheckIfFlyersShouldBeReUploaded() {
		// Unlike the other jobs here there is no cancel deadline; the queue keeps a single
		// instance under "check-re-upload-flyers".
		super(new Params(Priority.MID)
				.requireNetwork()
				.singleInstanceBy("check-re-upload-flyers")
		);
	}

	@Override
	public void onAdded() {
	}

	@Override
	public void onRun() throws Throwable {

		Log.i("Quarafen - API", ">>> Checking if flyers should be re-uploaded...");

		// Runs at most once every INTERVAL_FOR_FLYER_REUPLOAD (2 minutes). The timestamp is saved before any work,
		// so a failing run also waits.
		final long NOW = System.currentTimeMillis();
		final long lastCheckTs = AuthUtils.get(getApplicationContext()).getLastFlyerReuploadTimestamp();
		final long FLYER_RECHECK_TIME_MS = Constants.INTERVAL_FOR_FLYER_REUPLOAD;

		// Returns early while less than the interval has passed since the stored timestamp.
		if (NOW - lastCheckTs < FLYER_RECHECK_TIME_MS) {
			return;
		}

		// mark moment
		AuthUtils.get(getApplicationContext()).setLastFlyerReuploadTimestamp(NOW);

		Realm realm = Realm.getDefaultInstance();
		try {
		List<Flyer> pendingFlyers = Flyer.findPendingFlyers(realm);

		for (Flyer pendingFlyer : pendingFlyers) {

			String flyerEventId = pendingFlyer.getEventId();

			Event event = Event.findById(flyerEventId, realm);

			if (event == null) {
				continue;
			}

			// The flyer upload is keyed by the event id, and the custom image upload below by the
			// event id plus "-custom".
			Upload eventFlyerUpload = realm.where(Upload.class).equalTo("id", flyerEventId).findFirst();
			// Uploads last tried more than DELAY_BEFORE_RE_UPLOAD (10 minutes) ago are retried.
			final long MAX_LAST_TRY = System.currentTimeMillis() - Flyer.DELAY_BEFORE_RE_UPLOAD;

			if (eventFlyerUpload == null) {

				Api.createEventFlyer(flyerEventId, getApplicationContext());

				markFlyerAsUploading(pendingFlyer, realm);

				// Skips the custom-image check for this flyer until a later run.
				continue;

			} else if (eventFlyerUpload.getLastTry() < MAX_LAST_TRY) {

				if (eventFlyerUpload.getUploadData() != null) {

					// The transaction covers only the URL change, so the upload calls below run
					// outside it.
					realm.beginTransaction();

					// The type string decides which final URL the upload points at.
					boolean isVideoFlyer = "VideoFlyer".equals(pendingFlyer.getType());

					String flyerNewUrl = isVideoFlyer ? pendingFlyer.getVideoFinalUploadUrl() : pendingFlyer.getFinalFlyerUploadUrl();
					eventFlyerUpload.getUploadData().setUrl(flyerNewUrl);

					realm.commitTransaction();
				}

				event.uploadFinalFlyer(getApplicationContext());

				// re-mark it as uploading
				markFlyerAsUploading(pendingFlyer, realm);
			}

			// CUSTOM IMAGE UPLOAD - only if local path available
			if (TextUtils.safeNullCheck(pendingFlyer.getCustomImageLocalPath())) {

				Upload customImageUpload = realm.where(Upload.class).equalTo("id", flyerEventId + "-custom").findFirst();
				final long MAX_LAST_TRY_CUSTOM = System.currentTimeMillis() - Flyer.DELAY_BEFORE_RE_UPLOAD;

				// A missing record counts as never tried.
				if ((customImageUpload == null) || (customImageUpload.getLastTry() < MAX_LAST_TRY_CUSTOM)) {

					event.uploadCustomImage(getApplicationContext());

					markFlyerAsUploading(pendingFlyer, realm);
				}
			}
		}

		} finally {
			// Rolls back a transaction left open by an exception, before the instance is closed.
			if (realm.isInTransaction()) {
				realm.cancelTransaction();
			}
			realm.close();
		}
	}

	/**
	 * A null Realm or flyer leaves the state unchanged.
	 */
	private void markFlyerAsUploading(Flyer flyer, Realm realm) {

		if (realm != null) {
			realm.executeTransaction(r -> {
				if (flyer != null) {

					flyer.setState("uploading");
				}
			});
		}
	}

	@Override
	protected void onCancel(int cancelReason, Throwable throwable) {

		// Nothing is posted to listeners; the failure is only written to the log.
		Log.e("Quarafen - API", "Failed to check if flyers should be re-uploaded!", throwable);

		if (throwable != null) {
			throwable.printStackTrace();
		}
	}
}
