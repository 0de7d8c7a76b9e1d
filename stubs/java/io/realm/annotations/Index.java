// In-memory stand-in for Realm Java 2.x: a search index hint; the in-memory store scans instead.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
public @interface Index {
}
