/*
 * Converts each Avro GenericRecord into a flat Record by copying every top-level field of its
 * schema under the field's own name. A configurable rejection policy decides what happens when the
 * schema is not a record or a field has a nested record or union type: ERROR throws, SKIP drops
 * it. setConfig fixes the policy before handing the map to the parent, which reads the type field.
 */
package bdp.ingest.extra.parsers.avro;

import bdp.ingest.api.Parser;
import bdp.ingest.api.model.FileInfo;
import bdp.ingest.api.model.Record;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.util.Utf8;

public class SimpleAvroRecordParser extends AbstractAvroRecordParser {

    public enum RejectionPolicy { ERROR, SKIP }
    private static final RejectionPolicy DEFAULT_REJECTION_POLICY = RejectionPolicy.ERROR;
    private static final String REJECTION_POLICY_KEY = "rejection-policy";

    private RejectionPolicy policy = DEFAULT_REJECTION_POLICY;

    @Override
    public Parser<Record> setConfig(Map config) {
        if (config.containsKey(REJECTION_POLICY_KEY)) {
            Object raw = config.get(REJECTION_POLICY_KEY);
            // Uppercasing lets "skip" match SKIP; a null value reaches valueOf as null, and the
            // NullPointerException it throws is caught below.
            String name = raw == null ? null : raw.toString().toUpperCase();
            try {
                policy = RejectionPolicy.valueOf(name);
            } catch (IllegalArgumentException | NullPointerException e) {
                String msg = String.format("Invalid configuration for '%s': %s", REJECTION_POLICY_KEY, e.getMessage());
                throw new IllegalArgumentException(msg, e);
            }
        } else {
            // Resetting to ERROR stops a reconfigured instance from keeping an earlier policy.
            policy = DEFAULT_REJECTION_POLICY;
        }
        return super.setConfig(config);
    }

    @Override
    protected Record parseRecord(FileInfo fileInfo, GenericRecord avroRecord) {
        Schema schema = avroRecord.getSchema();
        if (!Schema.Type.RECORD.equals(schema.getType())) {
            String msg = String.format("Unsupported Avro type (expected %s, was %s)", Schema.Type.RECORD, schema.getType());
            // Under SKIP the null returned next is passed on by toRecord, and the parseRaw loop
            // moves on to the next Avro record.
            reject(msg);
            return null;
        }

        Multimap<String, Object> data = HashMultimap.create();
        List<Schema.Field> fields = schema.getFields();
        for (Schema.Field field : fields) {
            processField(data, field, avroRecord);
        }
        return new Record(data);
    }

    /**
     * A nested record is rejected, and so is a union with any record or union member. Arrays, maps
     * and primitives pass: a union of null and string is accepted, but a union of null and a
     * record is not.
     */
    private boolean isUnsupported(String name, Schema schema) {
        Schema.Type type = schema.getType();
        switch (type) {
            case RECORD:
                return true;
            case UNION:
                // nested unions and unions containing unsupported types are not supported
                return schema.getTypes().stream().anyMatch(s -> isUnsupportedUnionMember(name, s));
            default:
                return false;
        }
    }

    private boolean isUnsupportedUnionMember(String name, Schema schema) {
        return schema.getType().equals(Schema.Type.UNION) || isUnsupported(name, schema);
    }

    private void processField(Multimap<String, Object> data, Schema.Field field, GenericRecord avroRecord) {
        String name = field.name();

        Schema fieldSchema = field.schema();
        // Under SKIP only this field is left out; the other fields of the record are still kept.
        if (isUnsupported(name, fieldSchema)) {
            reject(String.format("Unsupported type for field '%s': %s", name, fieldSchema.getType()));
            return;
        }
        Object value = avroRecord.get(name);
        // remove null entries
        if (null != value) {
            // unwrap Utf8 values into plain Strings
            Object cleaned = (value instanceof Utf8) ? value.toString() : value;
            // Field names are unique within a schema, so each key holds at most one value.
            data.put(name, cleaned);
        }
    }

    /**
     * Handle a rejected field based on the policy
     * @param message The illegal argument exception message
     */
    private void reject(String message) {
        switch (policy) {
            case ERROR:
                throw new IllegalArgumentException(message);
            case SKIP:
                return;
            default:
                throw new IllegalStateException(String.format("Unknown/unsupported rejection policy (%s) when processing error: %s", policy, message));
        }
    }
}
