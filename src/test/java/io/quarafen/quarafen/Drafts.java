package io.quarafen.quarafen;

import android.content.Context;
import android.content.Intent;

import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.model.ContactMethod;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.Flyer;
import io.quarafen.quarafen.model.ImportedContact;
import io.quarafen.quarafen.model.Invitation;
import io.quarafen.quarafen.utils.AuthUtils;
import io.realm.Realm;

import java.util.Date;
import java.util.UUID;

import net.gotev.uploadservice.UploadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Events as the create wizard leaves them, for the host signed in on this device. */
final class Drafts {
    private Drafts() {}

    /** A local draft as the wizard leaves it after its steps: name, time, flyer, host and guests; returns its id. */
    static String draft(Realm realm, String name, int design, String... guestPhones) {
        String id = UUID.randomUUID().toString();
        realm.executeTransaction(r -> {
            Event event = r.createObject(Event.class, id);
            fill(r, event, name, design);
            Invitation mine = Invitation.fromUser(event.getHost(), id);
            mine.setToAdd(true);
            mine.setHost(true);
            r.copyToRealmOrUpdate(mine);
            for (String phone : guestPhones) {
                Invitation guest = Invitation.fromImportedContact(
                        new ImportedContact("Guest", phone, ContactMethod.TYPE_PHONE, phone), id);
                guest.setToAdd(true);
                r.copyToRealmOrUpdate(guest);
            }
        });
        return id;
    }

    /** The wizard's steps on an event, within a transaction: name, a start a day ahead, the flyer's design, the host. */
    static void fill(Realm r, Event event, String name, int design) {
        event.setState(Event.STATE_LOCAL_DRAFT);
        event.setName(name);
        event.setTimezone("America/New_York");
        event.setStartsAt(new Date(System.currentTimeMillis() + 86_400_000L));
        event.setHost(AuthUtils.get(RuntimeEnvironment.getApplication()).getAuthUser(r));
        Flyer flyer = r.createObject(Flyer.class);
        flyer.setDesignNumber(design);
        event.setFlyer(flyer);
    }

    /** Waits for the flyer upload that sending starts and runs it, as the upload service does. */
    static void uploadFlyer() {
        Intent[] upload = new Intent[1];
        Await.until("the flyer upload", () -> {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (isUpload(started)) upload[0] = started;
            return upload[0] != null;
        });
        Robolectric.buildService(UploadService.class, upload[0]).create().startCommand(0, 1);
    }

    /** Whether the service the app started is the upload service. */
    static boolean isUpload(Intent started) {
        return started != null && started.getComponent() != null && UploadService.class.getName().equals(started.getComponent().getClassName());
    }

    /** Sends a draft as the wizard does: created on the server, then activated. */
    static void send(Realm realm, String id) {
        Context app = RuntimeEnvironment.getApplication();
        Api.createEvent(id, false, app);
        Await.until("created", () -> "draft".equals(Event.findById(id, realm).getState()));
        Api.activateEvent(id, app);
        Await.until("activated", () -> "active".equals(Event.findById(id, realm).getState()));
    }
}
