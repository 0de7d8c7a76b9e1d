/*
 * Completes a new user's profile after signup. It fetches the server's copy of the current user,
 * records that id as the authenticated user, copies the first and last name chosen at signup onto
 * the stored record, may upload a new avatar, and then sends the merged record back with a PUT.
 * Both replies go through JSONParser.parseUserPayload, whose returned id drives the Realm lookup.
 * Success posts UserHasBeenUpdated with that id; a cancellation posts it with a null id and the
 * error, since no id is kept in a field.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.UserHasBeenUpdated;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class UpdateCurrentUserAfterSignup extends BaseApiJob {

    /**
     * Holds only the signup input; its names and avatar uri are read, while the request body is
     * built from the stored Realm user.
     */
    private User updatedUser;

    public UpdateCurrentUserAfterSignup(User updatedUser) {
        super(new Params(Priority.MID).requireNetwork().overrideDeadlineToCancelInMs(7000).groupBy("update-current-user-signup"));
        this.updatedUser = updatedUser;
    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Updating current user...");

        if (!AuthUtils.get(getApplicationContext()).isAuthenticated())
            throw new IllegalStateException("User has to be authenticated for this request!");

        if (updatedUser == null)
            throw new IllegalStateException("User to update can't be null!");

        // The GET comes first because the id used for the Realm lookup below comes from parsing
        // its reply.
        Response response = Api.get(Api.USER_URL, getApplicationContext());
        Realm r = Realm.getDefaultInstance();
        try {
            if (!response.isSuccessful())
                throw new ApiException(response);

            String userId = JSONParser.parseUserPayload(new JSONObject(response.body().string()));
            // The parsed id becomes the authenticated user before the profile edits below.
            AuthUtils.get(getApplicationContext()).setAuthUser(userId);

            final User user = User.findById(userId, r);
            if (user == null)
                throw new IllegalStateException("Could not find user in Realm...");

            // Realm objects may only change inside a transaction; the names are written locally
            // first so user.toJSON below includes them.
            r.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    user.setFirstname(updatedUser.getFirstname());
                    user.setLastname(updatedUser.getLastname());
                }
            });

            // Upload avatar
            if (TextUtils.safeNullCheck(updatedUser.getNewAvatarUri())) {
                // Runs only when a new avatar uri is set, and passes the stored user's upload data
                // along with it.
                Api.uploadImage(userId, updatedUser.getNewAvatarUri(), "avatar", user.getAvatarUploadData(), getApplicationContext());
            }

            JSONObject json = new JSONObject();
            json.put("user", user.toJSON());
            RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, json.toString());

            // The GET response is closed before the variable is reused, so the finally block only
            // has to close the PUT response; if an exception comes earlier, the finally block
            // closes the GET response instead.
            response.close();
            response = Api.put(Api.USER_URL, body, getApplicationContext());

            if (!response.isSuccessful()) {
                throw new ApiException(response);
            }

            JSONParser.parseUserPayload(new JSONObject(response.body().string()));

            EventBus.getDefault().post(new UserHasBeenUpdated(userId, null));

        } finally {
            response.close();
            r.close();
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        ApiException e = buildException(cancelReason, throwable);

        if (e != null) {
            EventBus.getDefault().post(new UserHasBeenUpdated(null, e));
        }
    }

    @Override
    public void onAdded() {

    }
}
