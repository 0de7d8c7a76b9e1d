// In-memory stand-in for Realm Java 2.x: what RealmResults and RealmList have in common.
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E extends RealmModel> extends List<E> {

    boolean isValid();
}
