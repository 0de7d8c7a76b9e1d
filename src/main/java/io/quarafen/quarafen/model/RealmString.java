package io.quarafen.quarafen.model;

import io.realm.RealmObject;

/**
 * A single string stored in Realm, so that models can keep lists of strings as
 * RealmList&lt;RealmString&gt; (ids, keywords). Queries reach it through the field name "value".
 */
public class RealmString extends RealmObject {
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
