// Stand-in for Google Analytics' HitBuilders (no registry here serves the library): builds the hit
// maps (the library's parameter keys) that Tracker.send takes.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    /**
     * Only set and build exist in this stub, while the library's HitBuilder also offers setters
     * such as setCustomDimension and setNonInteraction.
     */
    protected static class HitBuilder<T extends HitBuilder> {
        private final Map<String, String> map = new HashMap<String, String>();

        @SuppressWarnings("unchecked")
        public final T set(String key, String value) {
            if (key != null) {
                map.put(key, value);
            }
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(map);
        }
    }

    public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
        public AppViewBuilder() {
            set("&t", "screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            set("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }
    }
}
