package io.quarafen.quarafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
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
import io.quarafen.quarafen.model.ContactMethod;
import io.quarafen.quarafen.model.User;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.view.activity.HomeActivity;
import io.quarafen.stubserver.StubServer;

/** Job 4 (client token, token refresh, forced logout) and the error bodies ApiException reads. */
@RunWith(RobolectricTestRunner.class)
public class ApiTokenTest {

    /** Records every event posted on the bus. */
    public static class Events {
        final List<Object> posted = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(Object event) {
            posted.add(event);
        }

        /** Waits for the next not yet taken event of the type and takes it. */
        <T> T next(Class<T> type) {
            Await.until(type.getSimpleName(), () -> posted.stream().anyMatch(type::isInstance));
            Object event = posted.stream().filter(type::isInstance).findFirst().get();
            posted.remove(event);
            return type.cast(event);
        }
    }

    private final Events events = new Events();
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        EventBus.getDefault().register(events);
    }

    @After
    public void stopListening() {
        EventBus.getDefault().unregister(events);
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
    public void clientTokenThenRefreshedTokenThenLogoutWhenRefreshFails() throws Exception {
        AuthUtils auth = AuthUtils.get(app);
        auth.setClientToken(null);
        String phone = newPhone();

        // Creating a user needs the client token: the first try gets a 401, the token is fetched
        // and the call retried.
        Api.createUser(newUser(phone), app);
        events.next(ClientTokenHasBeenUpdated.class);
        UserHasBeenCreated created = events.next(UserHasBeenCreated.class);
        assertNull(created.exception);

        // Sign in with the SMS code, with access tokens that last a second.
        System.setProperty("stub.server.tokenLifetime", "1");
        try {
            Api.requestSignupCode(phone, app);
            assertNull(events.next(SignupCodeRequested.class).exception);
            Api.confirmSignupCode(phone, StubServer.lastCodeFor(phone), "Ada", "Lovelace", app);
            assertNull(events.next(SignupCodeConfirmed.class).exception);
        } finally {
            System.clearProperty("stub.server.tokenLifetime");
        }
        String expired = auth.getAccessToken();
        Thread.sleep(1100);

        // The expired token gets a 401 "unauthorized": it is refreshed and the call retried.
        Api.getCurrentUser(app);
        UserHasBeenUpdated updated = events.next(UserHasBeenUpdated.class);
        assertNull(updated.exception);
        assertEquals(created.userId, updated.userId);
        events.next(UserTokenHasBeenRefreshed.class);
        assertNotEquals(expired, auth.getAccessToken());

        // A signed-in screen opens the socket with the token and joins the user's channel.
        Robolectric.buildActivity(HomeActivity.class).setup();
        Await.until("user channel joined", () -> StubServer.hasJoined("user:" + created.userId));

        // A refresh token the server no longer accepts, past the 5 s guard between refreshes:
        // the refresh fails and the user is logged out.
        auth.setAuthenticated(auth.getAccessToken(), "revoked");
        auth.setLastTokenRefreshTimestamp(0);
        Api.refreshToken(app);
        Await.until("logout", () -> !auth.isAuthenticated());
        // Logging out also closes the socket.
        Await.until("socket closed", () -> !StubServer.hasJoined("user:" + created.userId));
    }

    @Test
    public void errorBodies() {
        String phone = newPhone();
        Api.getClientToken(app);
        events.next(ClientTokenHasBeenUpdated.class);

        // 403 {"errors":{"client_version":[message, action url]}} forces an app update.
        System.setProperty("stub.server.minClientVersion", "9.0");
        try {
            Api.createUser(newUser(phone), app);
            ForceAppUpdate update = events.next(ForceAppUpdate.class);
            assertEquals("market://details?id=io.quarafen.quarafen", update.url);
            assertTrue(events.next(UserHasBeenCreated.class).exception.isAppOutOfDate());
        } finally {
            System.clearProperty("stub.server.minClientVersion");
        }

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
        try {
            Api.requestSignupCode(phone, app);
            ApiException blocked = events.next(SignupCodeRequested.class).exception;
            assertEquals(422, blocked.getHttpStatusCode());
            assertEquals(ApiException.ERROR_CONTACT_METHOD_BLOCKED, blocked.getErrorKey());
            assertEquals("This phone number has been blocked", blocked.getMessage());
        } finally {
            System.clearProperty("stub.server.blocked");
        }
        assertFalse(AuthUtils.get(app).isAuthenticated());
    }
}
