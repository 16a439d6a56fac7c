/*
 * Reads the backend's revenue segment settings from a JSON object into an immutable value. The
 * segment switch defaults to off, and each object in the segments array becomes a Segment with a
 * name and a revenue range.
 */
package games.my.mrgs.internal.config;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The backend's "ironSource" block: {"segmentEnabled": bool, "segments": [{"name", "min", "max"}]}.
 */
public final class IronSourceConfig {
    private final boolean segmentEnabled;
    private final List<Segment> segments;

    IronSourceConfig(JSONObject json) {
        segmentEnabled = json.optBoolean("segmentEnabled", false);
        final List<Segment> list = new ArrayList<>();
        final JSONArray array = json.optJSONArray("segments");
        // A missing segments array gives an empty list, and entries that are not objects are
        // skipped.
        for (int i = 0; array != null && i < array.length(); i++) {
            final JSONObject segment = array.optJSONObject(i);
            if (segment != null) {
                // A missing min or max becomes 0, so an entry with neither spans 0 to 0.
                list.add(new Segment(segment.optString("name"), segment.optDouble("min", 0), segment.optDouble("max", 0)));
            }
        }
        // Wrapped as unmodifiable, so callers cannot change the parsed segments.
        segments = Collections.unmodifiableList(list);
    }

    public boolean isSegmentEnabled() {
        return segmentEnabled;
    }

    public List<Segment> getSegments() {
        return segments;
    }

    public static final class Segment {
        public final String name;
        public final double minRevenue;
        public final double maxRevenue;

        Segment(String name, double minRevenue, double maxRevenue) {
            this.name = name;
            this.minRevenue = minRevenue;
            this.maxRevenue = maxRevenue;
        }
    }
}
