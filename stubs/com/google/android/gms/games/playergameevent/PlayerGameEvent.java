// Stand-in for Google Play Games Services (v2) written for this project, kept in memory; not Google's code.
package com.google.android.gms.games.playergameevent;

import java.util.LinkedHashMap;
import java.util.Map;

/** A named event with typed properties, fixed once built. */
public final class PlayerGameEvent {
    private final String name;
    private final Map<String, Object> properties;

    private PlayerGameEvent(String name, Map<String, Object> properties) {
        this.name = name;
        this.properties = new LinkedHashMap<>(properties);
    }

    /** Collects properties; a repeated key keeps the last value. */
    public static final class Builder {
        private final String name;
        private final Map<String, Object> properties = new LinkedHashMap<>();

        public Builder(String eventName) {
            this.name = eventName;
        }

        public Builder addProperty(String key, double value) {
            return put(key, value);
        }

        public Builder addProperty(String key, boolean value) {
            return put(key, value);
        }

        public Builder addProperty(String key, long value) {
            return put(key, value);
        }

        public Builder addProperty(String key, String value) {
            return put(key, value);
        }

        private Builder put(String key, Object value) {
            properties.put(key, value);
            return this;
        }

        public PlayerGameEvent build() {
            return new PlayerGameEvent(name, properties);
        }
    }
}
