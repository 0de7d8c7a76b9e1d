/*
 * Sends a text reply to an invitation as a background job. The constructor stores the invitation
 * id and the message. onRun checks that the user is logged in and that both values are present,
 * then posts {"invitation_reply_message":{"content":message}} to the invitation's
 * invitation_reply_messages URL. On a successful response it posts InvitationReplyMessageSent with
 * a null error. When the queue cancels the job, onCancel posts the same event carrying the
 * ApiException from buildException, so a listener tells success from failure by whether the
 * exception is null.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.InvitationReplyMessageSent;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class SendInvitationReplyMessage extends BaseApiJob
{
	private String invitationId;
	private String message;

	public SendInvitationReplyMessage(String invitationId, String message)
	{
		// Jobs in the "send-reply-message" group run one at a time in queue order; if no network
		// is available within 7000 ms, the queue cancels the job instead of waiting longer.
		super(new Params(Priority.MID)
				.requireNetwork()
				.overrideDeadlineToCancelInMs(7000L)
				.groupBy("send-reply-message"));
		this.invitationId = invitationId;
		this.message = message;
	}

	@Override
	public void onAdded()
	{
	}

	@Override
	public void onRun() throws Throwable
	{
		Log.i("Quarafen - API", ">>> Sending invitation reply message...");
		if (!AuthUtils.get(getApplicationContext()).isAuthenticated())
			throw new IllegalStateException("User has to be authenticated for this request!");
		// A false result from safeNullCheck for either value stops the run before any request is
		// built.
		if (!TextUtils.safeNullCheck(this.invitationId) || !TextUtils.safeNullCheck(this.message))
			throw new IllegalStateException("Invitation ID or message can't be null!");

		final JSONObject payload = new JSONObject();
		final JSONObject messageObject = new JSONObject();
		messageObject.put("content", this.message);
		payload.put("invitation_reply_message", messageObject);

		final RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, payload.toString());
		final Response response = Api.post(Api.INVITATIONS_URL + "/" + this.invitationId + "/invitation_reply_messages",
				body, true, getApplicationContext());
		try {
			if (!response.isSuccessful())
				throw new ApiException(response);
			EventBus.getDefault().post(new InvitationReplyMessageSent(null));
		} finally {
			response.close();
		}
	}

	@Override
	protected void onCancel(int cancelReason, Throwable throwable)
	{
		ApiException apiException = buildException(cancelReason, throwable);
		if (apiException != null)
			EventBus.getDefault().post(new InvitationReplyMessageSent(apiException));
	}
}
