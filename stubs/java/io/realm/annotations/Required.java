// In-memory stand-in for Realm Java 2.x: a not-null marker; the in-memory store does not check it.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
public @interface Required {
}
