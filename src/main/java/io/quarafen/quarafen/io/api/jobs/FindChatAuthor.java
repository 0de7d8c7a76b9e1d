/*
 * Links a stored chat message to its author. It reads the message from Realm and looks up the
 * author locally. If the author is missing, it fetches them from the users endpoint, parses them
 * into Realm and reads them again. When an author is found, it is set on the message inside a
 * transaction and FoundAuthorForMessage is posted. onCancel is empty, so a failed or cancelled run
 * posts no event.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.FoundAuthorForMessage;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.ChatMessage;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.AuthUtils;
import io.realm.Realm;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class FindChatAuthor extends BaseApiJob {

    private String messageId;

    public FindChatAuthor(String messageId) {
        // Medium priority, runs only with a network, and is cancelled if not finished within 7000
        // ms.
        super(new Params(Priority.MID)
                .requireNetwork()
                .overrideDeadlineToCancelInMs(7000)
                .groupBy("find-chat-author"));

        this.messageId = messageId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Finding chat author...");

        boolean isAuthenticated = AuthUtils.get(getApplicationContext()).isAuthenticated();

        if(!isAuthenticated) {
            throw new IllegalStateException("User has to be authenticated for this request!");
        }

        Realm realm = Realm.getDefaultInstance();
        try {
            ChatMessage message = ChatMessage.findById(realm, messageId);

            // The message must already be stored locally; this job does not fetch messages.
            if(message == null) {
                throw new IllegalStateException("Could not find chat message in Realm!");
            }

            User author = User.findById(message.getAuthorId(), realm);

            if(author == null) {
                Response response = Api.get(Api.USERS_URL + "/" + message.getAuthorId(), getApplicationContext());
                try {
                    if(response.isSuccessful()) {
                        JSONObject payload = new JSONObject(response.body().string());
                        JSONParser.parseUserPayload(payload);
                        // The parser does not return the user here, so Realm is queried again by
                        // the same author ID.
                        author = User.findById(message.getAuthorId(), realm);
                    } else {
                        throw new ApiException(response);
                    }
                } finally {
                    response.close();
                }
            }

            // If the author is still missing after a successful fetch, nothing is written and no
            // event is posted.
            if(author != null) {
                // Changing a managed Realm object needs an open write transaction.
                realm.beginTransaction();
                message.setAuthor(author);
                realm.commitTransaction();

                EventBus.getDefault().post(new FoundAuthorForMessage(messageId));
            }
        } finally {
            // Closed on every path, including after exceptions from the lookup or the request.
            realm.close();
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }
}
