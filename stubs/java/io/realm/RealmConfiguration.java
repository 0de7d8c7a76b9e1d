// In-memory stand-in for Realm Java 2.x: there is one in-memory store, so nothing is configured.
package io.realm;

public class RealmConfiguration {

    public static class Builder {

        public Builder name(String filename) {
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
