// In-memory stand-in for Realm Java 2.x: called after each committed write transaction.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T element);
}
