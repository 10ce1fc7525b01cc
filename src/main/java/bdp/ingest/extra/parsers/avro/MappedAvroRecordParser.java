package bdp.ingest.extra.parsers.avro;

import bdp.ingest.api.Parser;
import bdp.ingest.api.model.FileInfo;
import bdp.ingest.api.model.Record;
import bdp.ingest.transforms.common.TransformUtilities;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;

/**
 * Converts only Avro records whose schema full name matches the configured name, copying
 * configured fields under new output names.
 */
public class MappedAvroRecordParser extends AbstractAvroRecordParser {

    /**
     * The key used to retrieve the name of which Avro records to use as input to this parser.
     */
    static final String NAME_KEY = "name";
    /**
     * The key used to retrieve the mapping of field
     */
    static final String FIELDS_KEY = "fields";

    /**
     * The name of the Avro Record Schema to parse
     */
    private String name;

    /**
     * A map representing the mappings of the Avro Field names to output Record fields.
     * The key is the name of the Avro field that will be converted to the value name.
     */
    private Map<String, String> mappings;

    @Override
    public Parser<Record> setConfig(Map config) {
        // required properties
        name = getRequiredValue(config, NAME_KEY).toString();
        // The fields setting must be a map from Avro field name to output field name.
        Object raw = getRequiredValue(config, FIELDS_KEY);
        if (!(raw instanceof Map)) {
            throw new IllegalArgumentException(
                    String.format("Invalid fields mapping type (expected %s, was %s)", Map.class.getName(), raw.getClass().getName()));
        }
        mappings = TransformUtilities.convertMapSS((Map) raw);

        // Runs after the local checks so a missing name or fields mapping fails before the base
        // settings are applied.
        return super.setConfig(config);
    }

    @Override
    protected Record parseRecord(FileInfo fileInfo, GenericRecord avroRecord) {
        assert (null != name && null != mappings) : "Configuration has not been set";
        Schema schema = avroRecord.getSchema();
        // Records of any other schema return null, which the iterator skips silently.
        if (!name.equals(schema.getFullName())) {
            return null;
        }

        Multimap<String, Object> data = HashMultimap.create();
        for (String field : mappings.keySet()) {
            // A mapped field that has no value in the datum is still stored, as null, under its
            // output name.
            Object value = avroRecord.get(field);
            String mapped = mappings.get(field);
            // Two Avro fields mapped to the same output name both land under that name; equal
            // values collapse because the multimap is set-backed.
            data.put(mapped, value);
        }
        return new Record(data);
    }
}
