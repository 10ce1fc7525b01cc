// Stand-in for the ingest service's API (the service is not available here): called members only.
package bdp.ingest.api.model;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

/**
 * One parsed item: field names to their values.
 */
public class Record {

    private final Multimap<String, Object> data;

    public Record() {
        this(HashMultimap.create());
    }

    public Record(Multimap<String, Object> data) {
        this.data = data;
    }

    public Multimap<String, Object> getData() {
        return data;
    }

    @Override
    public String toString() {
        return "Record" + data;
    }
}
