/*
 * Keeps one process-wide, lazily created holder of a public map from string keys to sets of
 * strings, which callers read and change directly.
 */
package io.quarafen.quarafen.io.messaging;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CommunityPresence {

    // SINGLETON
    private static CommunityPresence instance = null;

    public Map<String, Set<String>> presence;

    private CommunityPresence() {
        this.presence = new HashMap<>();
    }

    /**
     * Synchronized so that two threads calling at once cannot both see null and each create an
     * instance.
     */
    public static synchronized CommunityPresence getInstance() {
        if (instance == null) {
            instance = new CommunityPresence();
        }

        return instance;
    }
}
