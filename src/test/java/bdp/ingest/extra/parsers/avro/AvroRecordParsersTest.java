/*
 * Builds Avro container files in memory and runs them through the simple and mapped Avro record
 * parsers, checking the fields each record gets. The write helper serializes records under one
 * schema, and parse drains a parser's iterator into a list; each test pairs them with a config map
 * handed to setConfig. The cases cover plain top-level fields and null optionals, a nested record
 * under each rejection policy, and a union file from which only one schema's records are kept and
 * renamed. They also cover the settings checks and bytes that are not Avro at all.
 */
package bdp.ingest.extra.parsers.avro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import bdp.ingest.api.Parser;
import bdp.ingest.api.model.FileInfo;
import bdp.ingest.api.model.Record;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.calrissian.mango.collect.CloseableIterator;
import org.junit.Test;

public class AvroRecordParsersTest {

    /**
     * EVENT has an optional note, so null is a legal value for it, and NESTED holds a LOGIN record
     * as an optional field, which hands the parsers a value that is not a scalar.
     */
    private static final Schema EVENT = SchemaBuilder.record("Event").namespace("demo").fields()
            .requiredString("host").requiredInt("port").optionalString("note").endRecord();
    private static final Schema LOGIN = SchemaBuilder.record("Login").namespace("demo").fields()
            .requiredString("user").endRecord();
    private static final Schema NESTED = SchemaBuilder.record("Outer").namespace("demo").fields()
            .requiredString("id").name("inner").type().optional().type(LOGIN).endRecord();

    /**
     * Writes a complete Avro container file; the try block closes the writer before toByteArray,
     * so every buffered block has reached out by then.
     */
    private static byte[] write(Schema schema, GenericRecord... records) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DataFileWriter<GenericRecord> writer = new DataFileWriter<>(new GenericDatumWriter<>(schema))) {
            writer.create(schema, out);
            for (GenericRecord record : records) {
                writer.append(record);
            }
        }
        return out.toByteArray();
    }

    private static GenericRecord event(String host, int port, String note) {
        GenericRecord record = new GenericData.Record(EVENT);
        record.put("host", host);
        record.put("port", port);
        record.put("note", note);
        return record;
    }

    /**
     * Collects every record the parser yields; try-with-resources closes the iterator even when
     * parsing throws.
     */
    private static List<Record> parse(Parser<Record> parser, byte[] avro) {
        List<Record> records = new ArrayList<>();
        try (CloseableIterator<Record> it = parser.parse(new ByteArrayInputStream(avro), new FileInfo("in.avro"))) {
            it.forEachRemaining(records::add);
        }
        return records;
    }

    @Test
    public void simpleParserCopiesTopLevelFields() throws IOException {
        // type-field names the key under which each record gets the writer schema's full name,
        // here demo.Event.
        Map<String, Object> config = new HashMap<>();
        config.put("type-field", "type");
        List<Record> records = parse(new SimpleAvroRecordParser().setConfig(config),
                write(EVENT, event("alpha", 22, null), event("beta", 443, "tls")));

        assertEquals(2, records.size());
        assertEquals(Arrays.asList("alpha"), new ArrayList<>(records.get(0).getData().get("host")));
        // The int field keeps its boxed Integer value rather than being widened or turned into
        // text.
        assertEquals(Arrays.asList(22), new ArrayList<>(records.get(0).getData().get("port")));
        // The first event was written with a null note, and the simple parser leaves the key out
        // rather than storing null.
        assertFalse(records.get(0).getData().containsKey("note"));
        assertEquals(Arrays.asList("demo.Event"), new ArrayList<>(records.get(0).getData().get("type")));
        // Utf8 comes out as a plain String
        assertEquals(Arrays.asList("tls"), new ArrayList<>(records.get(1).getData().get("note")));
    }

    @Test
    public void nestedRecordFollowsRejectionPolicy() throws IOException {
        GenericRecord login = new GenericData.Record(LOGIN);
        login.put("user", "bob");
        GenericRecord outer = new GenericData.Record(NESTED);
        outer.put("id", "1");
        outer.put("inner", login);
        byte[] avro = write(NESTED, outer);

        // With no rejection-policy set, the nested inner record makes parsing fail.
        assertThrows(IllegalArgumentException.class, () -> parse(new SimpleAvroRecordParser().setConfig(new HashMap<>()), avro));

        // With skip, the nested field is dropped and the record keeps only id.
        List<Record> skipped = parse(new SimpleAvroRecordParser().setConfig(Collections.singletonMap("rejection-policy", "skip")), avro);
        assertEquals(1, skipped.size());
        assertEquals(Collections.singleton("id"), skipped.get(0).getData().keySet());

        // An unknown policy name is refused already by setConfig, before any parse.
        assertThrows(IllegalArgumentException.class,
                () -> new SimpleAvroRecordParser().setConfig(Collections.singletonMap("rejection-policy", "drop")));
    }

    @Test
    public void mappedParserKeepsOnlyTheNamedSchema() throws IOException {
        // The file's schema is a union, so one file holds events and a login; name keeps only
        // records of demo.Event, and fields maps each source field to the key it gets in the
        // output.
        Schema union = Schema.createUnion(EVENT, LOGIN);
        GenericRecord login = new GenericData.Record(LOGIN);
        login.put("user", "bob");
        Map<String, Object> fields = new HashMap<>();
        fields.put("host", "hostname");
        fields.put("note", "comment");
        Map<String, Object> config = new HashMap<>();
        config.put("name", "demo.Event");
        config.put("fields", fields);

        List<Record> records = parse(new MappedAvroRecordParser().setConfig(config),
                write(union, event("alpha", 22, null), login, event("beta", 443, "tls")));

        // Three records are written but the login is dropped, leaving the two events in file
        // order.
        assertEquals(2, records.size());
        assertEquals("alpha", records.get(0).getData().get("hostname").iterator().next().toString());
        // Unlike the simple parser, a mapped field whose value is null is kept as a null entry,
        // while port, absent from the mapping, is not copied.
        assertTrue(records.get(0).getData().containsEntry("comment", null));
        assertFalse(records.get(0).getData().containsKey("port"));
        assertEquals("tls", records.get(1).getData().get("comment").iterator().next().toString());
    }

    @Test
    public void mappedParserSettingsAreChecked() {
        // Each config lacks or misshapes one setting: no name, no fields, or fields given as a
        // string instead of a map; each is rejected when set.
        assertThrows(IllegalArgumentException.class,
                () -> new MappedAvroRecordParser().setConfig(Collections.singletonMap("fields", Collections.emptyMap())));
        assertThrows(IllegalArgumentException.class,
                () -> new MappedAvroRecordParser().setConfig(Collections.singletonMap("name", "demo.Event")));
        Map<String, Object> config = new HashMap<>();
        config.put("name", "demo.Event");
        config.put("fields", "host");
        assertThrows(IllegalArgumentException.class, () -> new MappedAvroRecordParser().setConfig(config));
    }

    @Test
    public void inputThatIsNotAvroNamesTheFile() {
        // The failure message carries the FileInfo's file name, so it names in.avro.
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> parse(new SimpleAvroRecordParser().setConfig(new HashMap<>()), "not avro".getBytes()));
        assertTrue(e.getMessage().contains("in.avro"));
    }
}
