/*
 * Builds a minimal event log byte by byte, zips it and checks the records the EVTX parser makes
 * from it. Chunk lays out one 64 KiB chunk in little-endian order, and record appends an event
 * record whose template instance either defines a template inline or points back at one already
 * written, so the second record exercises template reuse. The input is a 4096-byte file header
 * followed by whole chunks. finish must run after the last record, because it stamps the end
 * offset and the header checksum into the chunk. The parser is fed the zip with group-by set to
 * /Events/Event.
 */
package bdp.ingest.extra.parsers.evtx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import bdp.ingest.api.model.FileInfo;
import bdp.ingest.api.model.Record;

import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.calrissian.mango.collect.CloseableIterator;
import org.junit.Test;

public class EvtxParserTest {

    private static final String TIME = "2017-06-23T05:31:19.7872632Z";

    /**
     * Writes a chunk: names are stored where they are first used and referred to by offset after.
     */
    private static final class Chunk {
        /**
         * 0x10000 bytes, so finish returns a full 65536-byte chunk whatever was written; every
         * multi-byte value is little-endian.
         */
        private final ByteBuffer buffer = ByteBuffer.allocate(0x10000).order(ByteOrder.LITTLE_ENDIAN);
        /**
         * Offset of each name's stored entry within the chunk, filled on first use.
         */
        private final Map<String, Integer> names = new HashMap<>();

        Chunk() {
            // After the signature the position jumps to 512, past the chunk header, where records
            // start; the header bytes in between stay zero until finish.
            buffer.put("ElfChnk\0".getBytes(StandardCharsets.US_ASCII)).position(512);
        }

        Chunk bytes(int... values) {
            for (int value : values) {
                buffer.put((byte) value);
            }
            return this;
        }

        Chunk u16(int value) {
            buffer.putShort((short) value);
            return this;
        }

        Chunk u32(int value) {
            buffer.putInt(value);
            return this;
        }

        Chunk u64(long value) {
            buffer.putLong(value);
            return this;
        }

        Chunk chars(String text) {
            buffer.put(text.getBytes(StandardCharsets.UTF_16LE));
            return this;
        }

        Chunk name(String name) {
            if (names.containsKey(name)) {
                return u32(names.get(name));
            }
            // A first use writes an offset pointing just past itself and then the entry: at
            // position 600 it writes 604, then at 604 a zero u32, a zero u16, the length in
            // characters, the UTF-16LE text and a two-byte terminator; later uses of the name
            // write only 604.
            names.put(name, buffer.position() + 4);
            return u32(buffer.position() + 4).u32(0).u16(0).u16(name.length()).chars(name).u16(0);
        }

        /**
         * An element start: with attributes the caller writes them and closes the start tag.
         */
        Chunk element(String name, boolean attributes) {
            // The first token byte depends on whether attributes follow; with attributes an extra
            // zero u32 is written after the name before the caller writes them.
            bytes(attributes ? 0x41 : 0x01).u16(0xffff).u32(0).name(name);
            return attributes ? u32(0) : this;
        }

        Chunk attribute(String name) {
            return bytes(0x06).name(name);
        }

        /**
         * A token byte, the index of the value it takes from the record's value list, and a type
         * byte.
         */
        Chunk substitution(int token, int index, int type) {
            return bytes(token).u16(index).bytes(type);
        }

        int position() {
            return buffer.position();
        }

        byte[] finish() {
            // Offset 48 receives the end of the written data, and it is set before the checksum
            // because it lies inside the range the checksum covers.
            buffer.putInt(48, buffer.position());
            CRC32 crc = new CRC32();
            // The header checksum is CRC32 over bytes 0 to 119 and 128 to 511, leaving out 120 to
            // 127, which include its own slot at 124.
            crc.update(buffer.array(), 0, 120);
            crc.update(buffer.array(), 128, 384);
            buffer.putInt(124, (int) crc.getValue());
            return buffer.array();
        }
    }

    private static long filetime(String time) {
        Instant instant = Instant.parse(time);
        // Converts to 100-nanosecond ticks counted from 11,644,473,600 seconds before the Unix
        // epoch; for TIME the fraction .7872632 s is 787263200 ns, or 7872632 ticks, so all seven
        // fraction digits survive and the parser can print TIME back exactly.
        return (instant.getEpochSecond() + 11_644_473_600L) * 10_000_000L + instant.getNano() / 100;
    }

    /**
     * A record whose template instance defines the template when templateOffset is 0, else
     * refers to it.
     */
    private static int record(Chunk chunk, int templateOffset, long id, String user, String note) {
        // The record header: a marker, a size left 0 and patched at start + 4 at the end, the
        // record id and a zero u64, then the bytes that open the Binary XML and its template
        // instance.
        int start = chunk.position();
        chunk.u32(0x2a2a).u32(0).u64(id).u64(0).bytes(0x0f, 1, 1, 0, 0x0c, 1).u32(0);
        // A new template's definition starts right after the 4-byte offset written next, so it
        // points at itself; a reused template points back at the offset the first record returned.
        int definition = templateOffset == 0 ? chunk.position() + 4 : templateOffset;
        chunk.u32(definition);
        if (templateOffset == 0) {
            // Definition head: zero fields, then at definition + 20 the body length, patched below
            // once the body is written.
            chunk.u32(0).u64(0).u64(0).u32(0).bytes(0x0f, 1, 1, 0);
            chunk.element("Event", false).bytes(0x02);
            // EventRecordID takes value 0, TimeCreated/@SystemTime value 2, the user Data value 1,
            // and both the note Data and Correlation/@ActivityID value 3 under a different
            // substitution token.
            chunk.element("EventRecordID", false).bytes(0x02).substitution(0x0d, 0, 0x0a).bytes(0x04);
            chunk.element("TimeCreated", true).attribute("SystemTime").substitution(0x0d, 2, 0x11).bytes(0x03);
            chunk.element("Data", true).attribute("Name").bytes(0x05, 1).u16(4).chars("user").bytes(0x02)
                    .substitution(0x0d, 1, 0x01).bytes(0x04);
            chunk.element("Data", true).attribute("Name").bytes(0x05, 1).u16(4).chars("note").bytes(0x02)
                    .substitution(0x0e, 3, 0x01).bytes(0x04);
            chunk.element("Correlation", true).attribute("ActivityID").substitution(0x0e, 3, 0x01).bytes(0x03);
            chunk.bytes(0x04, 0x00);
            // The body starts at definition + 24, after the length field, so its length is the
            // current position less that start.
            chunk.buffer.putInt(definition + 20, chunk.position() - definition - 24);
        }
        // The value list: a count of 4, then a size and type per value in index order, each UTF-16
        // string taking two bytes per character, so alice & bob takes 22; an empty note gets size
        // 0 and type 0, which the test expects to leave the note Data without text and Correlation
        // without its attribute.
        chunk.u32(4).u16(8).u16(0x0a).u16(2 * user.length()).u16(0x01).u16(8).u16(0x11)
                .u16(2 * note.length()).u16(note.isEmpty() ? 0x00 : 0x01);
        // The values themselves, in the same order as their descriptors.
        chunk.u64(id).chars(user).u64(filetime(TIME)).chars(note).bytes(0x00);
        // The record ends with its total size, counted including this last u32, and the same size
        // goes into the slot at start + 4.
        chunk.u32(chunk.position() + 4 - start);
        chunk.buffer.putInt(start + 4, chunk.position() - start);
        // Returned so a later record in the same chunk can reuse the template.
        return definition;
    }

    private static byte[] zip(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            if (parts.length > 0) {
                zip.putNextEntry(new ZipEntry("log.evtx"));
                for (byte[] part : parts) {
                    zip.write(part);
                }
            }
        }
        return out.toByteArray();
    }

    private static List<Record> parse(byte[] zip) {
        List<Record> records = new ArrayList<>();
        try (CloseableIterator<Record> it = new EvtxParser().setConfig(Collections.singletonMap("group-by", "/Events/Event"))
                .parse(new ByteArrayInputStream(zip), new FileInfo("log.zip"))) {
            it.forEachRemaining(records::add);
        }
        return records;
    }

    private static Object event(Record record) {
        return ((List<?>) record.getData().get("Event").iterator().next()).get(0);
    }

    /**
     * The timeout turns a parse that never returns into a failure instead of a hung build.
     */
    @Test(timeout = 20_000)
    public void recordsOfGoodChunksAsXmlRecords() throws IOException {
        // Only the file header's signature is set; its other fields stay zero.
        byte[] header = new byte[4096];
        System.arraycopy("ElfFile\0".getBytes(StandardCharsets.US_ASCII), 0, header, 0, 8);
        Chunk chunk = new Chunk();
        int template = record(chunk, 0, 7, "alice & bob", "hello");
        record(chunk, template, 8, "carol", "");
        byte[] good = chunk.finish();
        // Changing byte 3 breaks the chunk signature, so this copy must yield no records while the
        // good chunk after it still does.
        byte[] broken = good.clone();
        broken[3] = 'X';

        List<Record> records = parse(zip(header, good, broken, good));

        // Two records from each good chunk and none from the broken one; the third record comes
        // from the second good chunk, a copy of the first, so its event equals the first record's.
        assertEquals(4, records.size());
        assertEquals(ImmutableMap.of("EventRecordID", Arrays.asList("7"), "TimeCreated", Arrays.asList(ImmutableMap.of("@SystemTime", TIME)),
                "Data", Arrays.asList(ImmutableMap.of("@Name", "user", "#text", "alice & bob"), ImmutableMap.of("@Name", "note", "#text", "hello")),
                "Correlation", Arrays.asList(ImmutableMap.of("@ActivityID", "hello"))), event(records.get(0)));
        // Record 8 reuses the template with an empty note: the note Data keeps only its Name
        // attribute and Correlation becomes an empty map.
        assertEquals(ImmutableMap.of("EventRecordID", Arrays.asList("8"), "TimeCreated", Arrays.asList(ImmutableMap.of("@SystemTime", TIME)),
                "Data", Arrays.asList(ImmutableMap.of("@Name", "user", "#text", "carol"), ImmutableMap.of("@Name", "note")),
                "Correlation", Arrays.asList(Collections.emptyMap())), event(records.get(1)));
        assertEquals(event(records.get(0)), event(records.get(2)));
    }

    @Test(timeout = 20_000)
    public void inputThatIsNotAnEventLogFails() throws IOException {
        // A zip with no entry fails with IllegalStateException; an entry that is not an event log
        // fails with some RuntimeException.
        assertThrows(IllegalStateException.class, () -> parse(zip()));
        assertThrows(RuntimeException.class, () -> parse(zip("not an event log".getBytes(StandardCharsets.UTF_8))));
    }
}
