package io.quarafen.quarafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.quarafen.quarafen.events.ClientTokenHasBeenUpdated;
import io.quarafen.quarafen.events.ForceAppUpdate;
import io.quarafen.quarafen.events.SignupCodeConfirmed;
import io.quarafen.quarafen.events.SignupCodeRequested;
import io.quarafen.quarafen.events.UserHasBeenCreated;
import io.quarafen.quarafen.events.UserHasBeenUpdated;
import io.quarafen.quarafen.events.UserTokenHasBeenRefreshed;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.io.messaging.SocketService;
import io.quarafen.quarafen.model.ContactMethod;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.view.activity.HomeActivity;
import io.quarafen.stubserver.StubServer;

/** The client token, its refresh and the forced logout, and the error bodies ApiException reads. */
@RunWith(RobolectricTestRunner.class)
public class ApiTokenTest extends WithStubServer {

    /** Records every event posted on the bus. */
    public static class Events {
        final List<Object> posted = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(Object event) {
            posted.add(event);
        }

        /** Waits for the next not yet taken event of the type that passes the check, and takes it. */
        <T> T next(Class<T> type, Predicate<T> check) {
            Predicate<Object> match = event -> type.isInstance(event) && check.test(type.cast(event));
            Await.until(type.getSimpleName(), () -> posted.stream().anyMatch(match));
            Object event = posted.stream().filter(match).findFirst().get();
            posted.remove(event);
            return type.cast(event);
        }

        <T> T next(Class<T> type) {
            return next(type, event -> true);
        }
    }

    /** Seconds the server's new access tokens last. */
    private static final String LIFETIME = "stub.server.tokenLifetime";

    private final Events events = new Events();
    private Application app;

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        EventBus.getDefault().register(events);
    }

    @After
    public void stopListening() {
        EventBus.getDefault().unregister(events);
        System.clearProperty(LIFETIME);
        System.clearProperty("stub.server.minClientVersion");
        System.clearProperty("stub.server.blocked");
    }

    private static String newPhone() {
        return "1555" + (1000000 + new Random().nextInt(9000000));
    }

    private static User newUser(String phone) {
        User user = new User();
        user.setFirstname("Ada");
        user.setLastname("Lovelace");
        user.setPrimaryContactMethod(ContactMethod.fromValue(phone, ContactMethod.TYPE_PHONE));
        return user;
    }

    @Test
    public void tokensFetchedAndRefreshedThenLogoutWhenRefreshFails() throws Exception {
        AuthUtils auth = AuthUtils.get(app);
        String phone = newPhone();

        // Signed out, the app's start fetches a client token; this one lasts a second.
        System.setProperty(LIFETIME, "1");
        Robolectric.buildActivity(HomeActivity.class).setup();
        events.next(ClientTokenHasBeenUpdated.class);
        System.clearProperty(LIFETIME);
        Thread.sleep(1100);

        // Creating a user with the expired client token gets a 401: a new client token is fetched
        // and the call retried.
        Api.createUser(newUser(phone), app);
        events.next(ClientTokenHasBeenUpdated.class);
        UserHasBeenCreated created = events.next(UserHasBeenCreated.class);
        assertNull(created.exception);

        // Signing in: the first call sends the SMS code (401 otp_required), the second signs in,
        // with an access token that lasts a second.
        Api.requestSignupCode(phone, app);
        assertNull(events.next(SignupCodeRequested.class).exception);
        System.setProperty(LIFETIME, "1");
        Api.confirmSignupCode(phone, StubServer.lastCodeFor(phone), "Ada", "Lovelace", app);
        assertNull(events.next(SignupCodeConfirmed.class).exception);
        System.clearProperty(LIFETIME);
        String expired = auth.getAccessToken();
        Thread.sleep(1100);

        // The expired token gets a 401 "unauthorized": it is refreshed and the call retried.
        Api.getCurrentUser(app);
        events.next(UserHasBeenUpdated.class, updated -> created.userId.equals(updated.userId));
        events.next(UserTokenHasBeenRefreshed.class);
        assertNotEquals(expired, auth.getAccessToken());

        // As at the end of sign-up, the socket opens with the token and joins the user's channel.
        SocketService.getInstance().startServer(Robolectric.buildActivity(HomeActivity.class).setup().get());
        String channel = "user:" + created.userId;
        Await.until("user channel joined", () -> StubServer.hasJoined(channel));

        // A refresh token the server no longer accepts, past the 5 s guard between refreshes:
        // the refresh fails and the user is logged out.
        auth.setAuthenticated(auth.getAccessToken(), "revoked");
        auth.setLastTokenRefreshTimestamp(0);
        Api.refreshToken(app);
        Await.until("logout", () -> !auth.isAuthenticated());
        // Logging out also closes the socket.
        Await.until("socket closed", () -> !StubServer.hasJoined(channel));
    }

    @Test
    public void errorBodies() {
        String phone = newPhone();
        Api.getClientToken(app);
        events.next(ClientTokenHasBeenUpdated.class);

        // 403 {"errors":{"client_version":[message, action url]}} forces an app update.
        System.setProperty("stub.server.minClientVersion", "9.0");
        Api.createUser(newUser(phone), app);
        assertEquals("market://details?id=io.quarafen.quarafen", events.next(ForceAppUpdate.class).url);
        assertTrue(events.next(UserHasBeenCreated.class).exception.isAppOutOfDate());
        System.clearProperty("stub.server.minClientVersion");

        // 409 {"errors":{"phone_number":message}}: the number is taken; not retried.
        Api.createUser(newUser(phone), app);
        assertNull(events.next(UserHasBeenCreated.class).exception);
        Api.createUser(newUser(phone), app);
        ApiException taken = events.next(UserHasBeenCreated.class).exception;
        assertTrue(taken.isConflictError());
        assertEquals(ApiException.ERROR_PHONE_NUMBER, taken.getErrorKey());
        assertEquals("has already been taken", taken.getMessage());

        // 422 {"error":..., "error_description":...} (OAuth) for a blocked number.
        System.setProperty("stub.server.blocked", phone);
        Api.requestSignupCode(phone, app);
        ApiException blocked = events.next(SignupCodeRequested.class).exception;
        assertEquals(422, blocked.getHttpStatusCode());
        assertEquals(ApiException.ERROR_CONTACT_METHOD_BLOCKED, blocked.getErrorKey());
        assertEquals("This phone number has been blocked", blocked.getMessage());
    }
}
