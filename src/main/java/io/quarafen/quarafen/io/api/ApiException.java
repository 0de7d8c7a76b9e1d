/*
 * Carries the details of a failed API call: HTTP status, the server's error key, a readable
 * message, an optional action URL and the raw response body. It can be built from an OkHttp
 * response, whose JSON body is parsed into these fields, or from a status code, a message or
 * another throwable. The predicate methods turn status, key and token flag into the categories
 * that BaseApiJob.shouldReRunOnThrowable uses to pick between retry, cancel, token refresh and a
 * forced update.
 */
package io.quarafen.quarafen.io.api;

import android.util.Log;

import java.io.IOException;
import java.util.Iterator;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Class for storing useful information on failed requests
public class ApiException extends Exception {

	public static final String ERROR_UNAUTHORIZED = "unauthorized";
	public static final String ERROR_APP_OUT_OF_DATE = "client_version";

	/**
	 * Unlike the other keys, this text is compared against the message, not the error key, in
	 * isOutOfCredits.
	 */
	public static final String ERROR_OUT_OF_CREDITS = "user does not have enough credit";
	public static final String ERROR_CONTACT_METHOD_BLOCKED = "contact_method_blocked";
	public static final String ERROR_USER_BANNED = "user_banned";
	public static final String ERROR_OTP_REQUIRED = "otp_required";
	public static final String ERROR_HOST_KEY = "host";
	public static final String ERROR_PHONE_NUMBER = "phone_number";

	/**
	 * A negative value no HTTP response can carry, so isNetworkError cannot match a real status.
	 */
	public static final int STATUS_NO_NETWORK = -1;

	/**
	 * Decides whether a 401 "unauthorized" counts as a client-token error or a user-token error.
	 */
	private boolean usingClientToken = false;
	private int httpStatusCode;
	private String message;
	private String errorKey;
	private String actionUrl;
	/**
	 * The unparsed body, kept so BaseApiJob can parse a 409 conflict payload again.
	 */
	private String rawMessage;

	public ApiException() {
	}

	public ApiException(int statusCode) {
		httpStatusCode = statusCode;
	}

	public ApiException(String message) {
		setMessage(message);
	}

	/**
	 * A null throwable leaves the message null and keeps this exception's own stack trace.
	 */
	public ApiException(Throwable throwable) {
		if (throwable != null) {

			setMessage(throwable.getMessage());
			setStackTrace(throwable.getStackTrace());
		}
	}

	public ApiException(Response response) {

		// for server related issues
		if (response != null) {

			httpStatusCode = response.code();

			try {
				// The OkHttp body can be read only once, so after this constructor the caller
				// cannot read it again.
				rawMessage = response.body().string();
				Log.w("Quarafen - ApiException", ">>> Raw message: " + rawMessage);

				try {
					// If the body is not JSON, or lacks a key that setMessage reads, the raw text
					// becomes the message. An errorKey set before the failure stays set.
					setMessage(new JSONObject(rawMessage));
				} catch (JSONException ignored) {

					message = rawMessage;
				}

			} catch (IOException ignored) {
			}

		} else {
			// A null response is how the callers signal that no request reached the server.
			httpStatusCode = STATUS_NO_NETWORK;
			setMessage("Network error. Check connection!");
		}
	}

	public ApiException(Response response, boolean usingClientToken) {

		this(response);

		this.usingClientToken = usingClientToken;
	}

	public int getHttpStatusCode() {

		return httpStatusCode;
	}

	public void setHttpStatusCode(int httpStatusCode) {

		this.httpStatusCode = httpStatusCode;
	}

	@Override
	public String getMessage() {

		return message;
	}

	public void setMessage(String message) {

		this.message = message;
	}

	/**
	 * Reads one of three error shapes. For {"errors":{"phone_number":["taken","x"]}}, errorKey
	 * becomes "phone_number", message "taken" and actionUrl "x".
	 */
	public void setMessage(JSONObject errorResponse) throws JSONException {

		if (errorResponse.has("error")) {

			// Both keys are required; a missing "error_description" throws after errorKey is
			// already set.
			errorKey = errorResponse.getString("error");
			message = errorResponse.getString("error_description");

		} else if (errorResponse.has("errors")) {

			JSONObject errors = errorResponse.getJSONObject("errors");

			Iterator<String> keys = errors.keys();

			// Only the first key of the errors object is used; an empty object yields "{}" as the
			// message with no error key.
			if (keys.hasNext()) {

				errorKey = keys.next();

				Object errorsForKey = errors.get(errorKey);

				// A value that is neither a string nor an array leaves the message unset.
				if (errorsForKey instanceof String) {

					message = (String) errorsForKey;

				} else if (errorsForKey instanceof JSONArray) {

					JSONArray messages = (JSONArray) errorsForKey;

					if (messages.length() > 0) {
						message = messages.getString(0);
					}

					if (messages.length() > 1) {
						actionUrl = messages.getString(1);
					}
				}
			} else {
				message = errors.toString();
			}
		} else {
			// A body without "message" throws JSONException, which the Response constructor turns
			// into the raw text.
			message = errorResponse.getString("message");
		}
	}

	public String getErrorKey() {

		return errorKey;
	}

	public void setErrorKey(String errorKey) {

		this.errorKey = errorKey;
	}

	public String getActionUrl() {

		return actionUrl;
	}

	public void setActionUrl(String actionUrl) {

		this.actionUrl = actionUrl;
	}

	public String getRawMessage() {
		return rawMessage;
	}

	public void setRawMessage(String rawMessage) {
		this.rawMessage = rawMessage;
	}

	public boolean isUsingClientToken() {
		return usingClientToken;
	}

	public void setUsingClientToken(boolean usingClientToken) {
		this.usingClientToken = usingClientToken;
	}

	public boolean isNetworkError() {

		return httpStatusCode == STATUS_NO_NETWORK;
	}

	public boolean isTokenRefreshError() {

		// A 401 with key "unauthorized" under a user token, answered by a token refresh and a
		// retry.
		return httpStatusCode == 401 && ERROR_UNAUTHORIZED.equals(errorKey) && !usingClientToken;
	}

	public boolean isClientRefreshError() {

		return httpStatusCode == 401 && ERROR_UNAUTHORIZED.equals(errorKey) && usingClientToken;
	}

	public boolean isConflictError() {

		return httpStatusCode == 409;
	}

	public boolean isAppOutOfDate() {

		return httpStatusCode == 403 && ERROR_APP_OUT_OF_DATE.equals(errorKey);
	}

	public boolean isOutOfCredits() {

		// The HTTP status is not checked here, only the key and the exact message text.
		return ERROR_HOST_KEY.equals(errorKey) && ERROR_OUT_OF_CREDITS.equals(message);
	}

	@Override
	public String toString() {

		// Unset fields show as "null", for example "-1 - null - Network error. Check connection! -
		// null".
		return httpStatusCode + " - " + errorKey + " - " + message + " - " + actionUrl;
	}
}
