/*
 * Base class for the API jobs. Two static maps link job ids to the Context that asked for them, so
 * a job can check whether its requester is still registered before posting a result.
 * shouldReRunOnThrowable is the shared retry policy. It cancels on parse and precondition errors,
 * refreshes tokens on 401, and stores server copies on 409 conflicts. It also posts a forced
 * update when the app is out of date, cancels other 4xx responses and retries everything else.
 * buildException and apiResponseErrors turn a cancellation or a GraphQL body into an ApiException.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.content.Context;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import io.quarafen.quarafen.events.ForceAppUpdate;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.analytics.CrashReport;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseApiJob extends Job {

	// tracks running job ids per requesting context
	public static ConcurrentMap<Context, ConcurrentMap> reqIncMap = new ConcurrentHashMap<>();
	/**
	 * The reverse index of reqIncMap, from job id to its Context; the three static methods below
	 * change both maps together.
	 */
	public static ConcurrentMap<String, Context> jobIdActivityMap = new ConcurrentHashMap<>();

	public BaseApiJob(Params params) {
		super(params);
	}

	/**
	 * Creates the inner map on a context's first job, then records the job in both directions.
	 */
	public static void putReqIncMap(Context context, String jobId) {

		if (!reqIncMap.containsKey(context)) {

			reqIncMap.put(context, new ConcurrentHashMap<String, Boolean>());
		}

		reqIncMap.get(context).put(jobId, true);
		jobIdActivityMap.put(jobId, context);
	}

	/**
	 * An unknown id leaves both maps unchanged; otherwise it is removed from its context's inner
	 * map and from the reverse index.
	 */
	public static void removeReqIncMapByJobId(String jobId) {

		if (jobIdActivityMap.containsKey(jobId)) {

			Context context = jobIdActivityMap.get(jobId);
			ConcurrentMap concurrentHashMap = reqIncMap.get(context);

			if (concurrentHashMap != null && concurrentHashMap.containsKey(jobId)) {

				concurrentHashMap.remove(jobId);
			}
		}

		jobIdActivityMap.remove(jobId);
	}

	/**
	 * Drops every job id of the context, so those jobs later find no registration and post no
	 * result.
	 */
	public static void clearReqIncMap(Context context) {

		if (reqIncMap.containsKey(context)) {

			for (Object jobId : reqIncMap.get(context).keySet()) {

				if (jobIdActivityMap.containsKey(jobId)) {
					jobIdActivityMap.remove(jobId);
				}
			}

			reqIncMap.remove(context);
		}
	}

	@Override
	protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {

		// These come from failed preconditions and malformed JSON, which a rerun would not change.
		if (throwable instanceof JSONException || throwable instanceof IllegalStateException) {
			return RetryConstraint.CANCEL;
		}

		if (throwable instanceof ApiException) {

			ApiException apiException = (ApiException) throwable;

			if (apiException.isTokenRefreshError()) {

				// The token refresh is started first, then the job reruns after an exponential
				// backoff with a 1000 ms base that grows with runCount.
				Api.refreshToken(getApplicationContext());

				return RetryConstraint.createExponentialBackoff(runCount, 1000);
			}

			if (apiException.isClientRefreshError()) {

				Api.getClientToken(getApplicationContext());

				return RetryConstraint.createExponentialBackoff(runCount, 1000);
			}

			// A 409 whose key is not phone_number, with a raw body, stores the server's copy. An
			// event or group payload cancels the job. A user or photo payload, or none of these
			// keys, retries with backoff. A parse failure cancels.
			if (apiException.isConflictError() && !ApiException.ERROR_PHONE_NUMBER.equals(apiException.getErrorKey())) {

				// With no raw body, control falls through to the 4xx rule below and the job is
				// cancelled.
				if (TextUtils.safeNullCheck(apiException.getRawMessage())) {
					try {
						JSONObject conflictResponse = new JSONObject(apiException.getRawMessage());

						if (conflictResponse.has("event")) {

							JSONParser.parseEventPayload(conflictResponse, getApplicationContext());

							return RetryConstraint.CANCEL;
						}

						if (conflictResponse.has("user")) {

							JSONParser.parseUserPayload(conflictResponse);

						} else if (conflictResponse.has("photo")) {

							JSONParser.parseMediumPayload(conflictResponse);
						} else if (conflictResponse.has("group")) {

							JSONParser.parseChatGroupPayload(conflictResponse, AuthUtils.get(getApplicationContext()).getAuthUserId());
							return RetryConstraint.CANCEL;
						}
					} catch (Exception e) {
						return RetryConstraint.CANCEL;
					}
					return RetryConstraint.createExponentialBackoff(runCount, 1000);
				}
			}

			if (apiException.isAppOutOfDate()) {

				// Passes the server's message and action URL to whatever handles the forced
				// update, and stops the job.
				EventBus.getDefault().post(new ForceAppUpdate(apiException.getMessage(), apiException.getActionUrl()));
				return RetryConstraint.CANCEL;
			}

			int statusCode = apiException.getHttpStatusCode();

			// For example, 404 cancels, while 500 and STATUS_NO_NETWORK (-1) retry.
			return (statusCode >= 400 && statusCode <= 499)
					? RetryConstraint.CANCEL
					: RetryConstraint.RETRY;
		}

		// Any other throwable, such as an IOException from the request, is retried.
		return RetryConstraint.RETRY;
	}

	/**
	 * Returns null only when the reason is not 7 and there is no throwable. A thrown ApiException
	 * is passed on as is, and any other throwable is wrapped.
	 */
	protected ApiException buildException(int cancelReason, Throwable throwable) {

		ApiException apiException = null;

		// cancel reason 7 is reported as a network failure
		if (cancelReason == 7) {

			apiException = new ApiException(ApiException.STATUS_NO_NETWORK);

		} else if (throwable != null && throwable instanceof ApiException) {

			apiException = (ApiException) throwable;

		} else if (throwable != null) {

			if (throwable instanceof JSONException) {
				// Only parse errors are reported to CrashReport before wrapping.
				CrashReport.logException("Parser error!!!", (JSONException) throwable);
			}
			apiException = new ApiException(throwable);
		}
		return apiException;
	}

	/**
	 * Returns null for a usable GraphQL reply. A body without "data" yields the "errors" array
	 * text, or a generic message. {"data":{"successful":false,"messages":[{"message":"X"}]}}
	 * yields "X".
	 */
	protected ApiException apiResponseErrors(JSONObject dataResponse) throws JSONException {

		ApiException apiException = null;

		if (!dataResponse.has("data")) {

			String message = "Server request error";

			if (dataResponse.has("errors")) {

				message = dataResponse.getJSONArray("errors").toString();

			}

			apiException = new ApiException(message);

		} else {

			JSONObject data = dataResponse.getJSONObject("data");

			// A missing "successful" counts as success; only an explicit false builds an error.
			if (data.has("successful") && !data.optBoolean("successful")) {

				String message = "Server request error";

				JSONArray messages = data.optJSONArray("messages");

				if (messages != null && messages.length() > 0) {

					JSONObject messageJson = messages.optJSONObject(0);
					// optString gives an empty string when the first entry has no "message" key.
					message = messageJson.optString("message");
				}

				apiException = new ApiException(message);

			}
		}

		return apiException;
	}
}
