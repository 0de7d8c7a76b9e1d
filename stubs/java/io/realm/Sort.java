// In-memory stand-in for Realm Java 2.x: sort order of findAllSorted and sort.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
