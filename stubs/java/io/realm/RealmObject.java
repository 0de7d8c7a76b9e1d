// In-memory stand-in for Realm Java 2.x: the base class of the stored model classes.
package io.realm;

import java.util.Collections;

public abstract class RealmObject implements RealmModel {

    /** Set once the object is in the store; unmanaged objects are plain Java objects. */
    boolean managed;
    /** Set when the object is deleted, or created in a transaction that was cancelled. */
    boolean removed;

    public final void deleteFromRealm() {
        Realm.remove(Collections.singletonList(this));
    }

    /** Unmanaged objects are always valid; stored ones until they are deleted. */
    public final boolean isValid() {
        return !removed;
    }
}
