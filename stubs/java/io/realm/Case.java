// In-memory stand-in for Realm Java 2.x: string matching without the Case argument is case sensitive.
package io.realm;

public enum Case {
    INSENSITIVE
}
