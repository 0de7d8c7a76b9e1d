// In-memory stand-in for Realm Java 2.x: the marker interface of stored model classes.
package io.realm;

public interface RealmModel {
}
