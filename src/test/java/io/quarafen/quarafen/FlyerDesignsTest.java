/*
 * Runs the app's flyer-design fetch against the stub server twice and checks what reaches Realm
 * and the EventBus. A Seen subscriber records each FetchedActiveFlyers post, so each
 * Api.getActiveFlyers call is awaited by the list growing by one. The second fetch starts only
 * after a partner gallery is queued for unlocking. Its event then reports extra galleries, and
 * Realm holds that gallery's designs.
 */
package io.quarafen.quarafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.quarafen.quarafen.events.FetchedActiveFlyers;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.FlyerDesign;
import io.quarafen.quarafen.model.Partner;
import io.quarafen.quarafen.utils.AuthUtils;
import io.realm.Realm;

/** The designs the server offers, premium ones locked, a partner's gallery once unlocked. */
@RunWith(RobolectricTestRunner.class)
public class FlyerDesignsTest extends WithStubServer {

    /** The app's bus events a test waits for. */
    public static class Seen {
        /**
         * A thread-safe list, because Await.until polls it from the test thread while the bus
         * appends to it.
         */
        final List<FetchedActiveFlyers> fetched = new CopyOnWriteArrayList<>();

        /**
         * Every post is kept in order, so index 0 is the first fetch's event and index 1 the
         * second's.
         */
        @Subscribe public void on(FetchedActiveFlyers e) { fetched.add(e); }
    }

    @Test
    public void designsAndGalleriesComeFromTheServer() {
        Context context = RuntimeEnvironment.getApplication();
        Seen seen = new Seen();
        EventBus.getDefault().register(seen);
        Api.getActiveFlyers(context);
        Await.until("the designs", () -> seen.fetched.size() == 1);
        assertFalse(seen.fetched.get(0).hasAdditionalGalleries);
        // Each Realm read is closed by try-with-resources, so no instance stays open into the
        // second fetch.
        try (Realm realm = Realm.getDefaultInstance()) {
            assertFalse(FlyerDesign.findById(1, realm).isLocked());
            assertTrue(FlyerDesign.findById(85, realm).isLocked());
            assertNull(FlyerDesign.findById(10001, realm));
        }

        // A partner's link unlocks its gallery (the link adds it to the galleries to unlock)
        AuthUtils.get(context).addGalleryToUnlock(Partner.STELLA_DOT);
        Api.getActiveFlyers(context);
        // The count is 2, not 1, because the first fetch's event is still in the list.
        Await.until("the partner's designs", () -> seen.fetched.size() == 2);
        assertTrue(seen.fetched.get(1).hasAdditionalGalleries);
        try (Realm realm = Realm.getDefaultInstance()) {
            assertEquals(32, FlyerDesign.findAllSortedByGallery(Partner.STELLA_DOT, realm).size());
        }
    }
}
