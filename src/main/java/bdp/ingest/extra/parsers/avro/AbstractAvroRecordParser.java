package bdp.ingest.extra.parsers.avro;

import bdp.ingest.api.Parser;
import bdp.ingest.api.model.FileInfo;
import bdp.ingest.api.model.Record;

import java.util.Map;

import org.apache.avro.generic.GenericRecord;

/**
 * Adds an optional setting that stamps each parsed record with its Avro schema full name.
 */
public abstract class AbstractAvroRecordParser extends AbstractAvroParser<GenericRecord> {

    public static final String TYPE_FIELD_KEY = "type-field";

    private String typeField = null;

    @Override
    public Parser<Record> setConfig(Map config) {
        Object raw = config.get(TYPE_FIELD_KEY);
        // Any non-null value is accepted and converted with toString; absent or null turns the
        // type stamp off.
        typeField = null == raw ? null : raw.toString();
        return super.setConfig(config);
    }

    /**
     * Parse the GenericRecord into a bdp.ingest.api.model.Record
     * @param fileInfo The file Info
     * @param genericRecord GenericRecord to parse
     * @return A Record if it was successfully parsed, otherwise null
     */
    protected abstract Record parseRecord(FileInfo fileInfo, GenericRecord genericRecord);

    @Override
    protected Record toRecord(FileInfo fileInfo, GenericRecord avroRecord) {
        Record record = parseRecord(fileInfo, avroRecord);
        // Records rejected by parseRecord (null) are passed through without stamping.
        if (null != typeField && null != record) {
            String type = avroRecord.getSchema().getFullName();
            // The schema full name includes the namespace, for example "ns.Event" rather than
            // "Event".
            record.getData().put(typeField, type);
        }
        return record;
    }
}
