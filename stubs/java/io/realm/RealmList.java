// In-memory stand-in for Realm Java 2.x: a list field of a model, or a plain list before it is stored.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;

/** Adding an unmanaged object to a stored list stores a copy of it, as copyToRealmOrUpdate does. */
public class RealmList<E extends RealmModel> extends ArrayList<E> implements OrderedRealmCollection<E> {

    /** Set when the list belongs to a stored object. */
    boolean managed;

    public RealmList() {
    }

    @Override
    public boolean add(E object) {
        return super.add(store(object));
    }

    @Override
    public E set(int location, E object) {
        return super.set(location, store(object));
    }

    @Override
    public boolean addAll(Collection<? extends E> collection) {
        for (E object : collection) {
            add(object);
        }
        return !collection.isEmpty();
    }

    @SuppressWarnings("unchecked")
    private E store(E object) {
        return managed ? (E) Realm.copy((RealmObject) object, new IdentityHashMap<>()) : object;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    public E first() {
        return get(0);
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(null, null, this);
    }

    public RealmResults<E> sort(String fieldName) {
        return where().findAllSorted(fieldName);
    }
}
