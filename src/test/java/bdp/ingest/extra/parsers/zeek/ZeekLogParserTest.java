/*
 * Runs ZeekLogParser over in-memory Zeek text logs and checks the records it yields. The parse
 * helper feeds a string as UTF-8 bytes, with an empty config and a fixed file name. It drains the
 * returned iterator into a list and closes it. Each test then inspects a record's multimap, which
 * holds a set of values per field name. One test covers the conversion of each column type, and
 * the other covers the exceptions raised for bad headers or bad values.
 */
package bdp.ingest.extra.parsers.zeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import bdp.ingest.api.model.FileInfo;
import bdp.ingest.api.model.Record;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.calrissian.mango.collect.CloseableIterator;
import org.calrissian.mango.net.IPv4;
import org.calrissian.mango.net.IPv6;
import org.junit.Test;

public class ZeekLogParserTest {

    /**
     * Shared header: ',' splits set values, '(empty)' marks an empty field and '-' marks an unset
     * one. The tests reuse it so that only #fields, #types and the data lines vary.
     */
    private static final String HEADER = "#separator \\x09\n#set_separator\t,\n#empty_field\t(empty)\n"
            + "#unset_field\t-\n#path\tConn\n#open\t2011-03-18-19-06-08\n";
    /**
     * Eight field names pair by position with eight types, so one data line exercises time, addr,
     * port, interval, count, bool, set and string conversion.
     */
    private static final String FIELDS = "#fields\tts\tid.orig_h\tid.resp_p\tduration\torig_bytes\tlocal_orig\ttunnel_parents\tservice\n"
            + "#types\ttime\taddr\tport\tinterval\tcount\tbool\tset[string]\tstring\n";

    private static List<Record> parse(String log) {
        List<Record> records = new ArrayList<>();
        // Try-with-resources closes the iterator even when parsing throws, which the malformed-log
        // cases rely on.
        try (CloseableIterator<Record> it = new ZeekLogParser().setConfig(new HashMap<>())
                .parse(new ByteArrayInputStream(log.getBytes(StandardCharsets.UTF_8)), new FileInfo("conn.log"))) {
            it.forEachRemaining(records::add);
        }
        return records;
    }

    @Test
    public void typedRecordPerDataLine() {
        List<Record> records = parse(HEADER + FIELDS
                + "1300475167.096535\t141.142.220.202\t53\t0.25\t73\tT\tA1,B2\t(empty)\n"
                + "1300475168.000000001\tfe80::217:f2ff:fed7:cf65\t5353\t-\t-\tF\t(empty)\tdns\n"
                + "#close\t2011-03-18-19-06-13\n");

        // The #close trailer yields no record, so the two data lines give exactly two records.
        assertEquals(2, records.size());
        Multimap<String, Object> first = records.get(0).getData();
        // The test expects "conn" in lower case, although the header's #path says Conn.
        assertEquals(ImmutableSet.of("conn"), first.get("type"));
        // The fraction .096535 s becomes 96_535_000 ns past second 1300475167.
        assertEquals(ImmutableSet.of(Instant.ofEpochSecond(1300475167L, 96_535_000)), first.get("ts"));
        assertEquals(ImmutableSet.of(IPv4.fromString("141.142.220.202")), first.get("id.orig_h"));
        assertEquals(ImmutableSet.of(53L), first.get("id.resp_p"));
        assertEquals(ImmutableSet.of(0.25), first.get("duration"));
        assertEquals(ImmutableSet.of(true), first.get("local_orig"));
        assertEquals(ImmutableSet.of("A1", "B2"), first.get("tunnel_parents"));
        // An (empty) string column keeps its key, with the empty string as its value.
        assertEquals(ImmutableSet.of(""), first.get("service"));

        Multimap<String, Object> second = records.get(1).getData();
        // Nine fractional digits keep full nanosecond precision: .000000001 gives 1 ns.
        assertEquals(ImmutableSet.of(Instant.ofEpochSecond(1300475168L, 1)), second.get("ts"));
        assertEquals(ImmutableSet.of(IPv6.fromString("fe80::217:f2ff:fed7:cf65")), second.get("id.orig_h"));
        // The unset marker '-' drops the key entirely, for interval and count alike, and an
        // (empty) set column is dropped too.
        assertFalse(second.containsKey("duration"));
        assertFalse(second.containsKey("orig_bytes"));
        assertFalse(second.containsKey("tunnel_parents"));
        assertEquals(ImmutableSet.of(false), second.get("local_orig"));

        // A log with only #separator, #fields and #types still parses, here with the separator
        // given as a hex escape and '|' between columns.
        List<Record> piped = parse("#separator \\x7c\n#fields|ts|uid\n#types|time|string\n1.5|C1\n");
        assertEquals(ImmutableSet.of("C1"), piped.get(0).getData().get("uid"));
    }

    @Test
    public void malformedLogsFail() {
        // Data before any #separator directive fails, and the message names the missing directive.
        IllegalStateException noSeparator = assertThrows(IllegalStateException.class,
                () -> parse("#path\tconn\n#fields\tts\n#types\ttime\n1.5\n"));
        assertTrue(noSeparator.getMessage().contains("#separator"));

        IllegalStateException columns = assertThrows(IllegalStateException.class,
                () -> parse(HEADER + "#fields\tts\tuid\n#types\ttime\tstring\n1.5\tC1\textra\n"));
        assertTrue(columns.getMessage().contains("num cols"));

        IllegalStateException type = assertThrows(IllegalStateException.class,
                () -> parse(HEADER + "#fields\tts\tuid\n#types\ttime\topaque\n1.5\tC1\n"));
        assertTrue(type.getMessage().contains("opaque"));

        // Empty input fails the same way as a missing separator.
        IllegalStateException empty = assertThrows(IllegalStateException.class, () -> parse(""));
        assertTrue(empty.getMessage().contains("#separator"));

        // A non-numeric count raises IllegalArgumentException rather than IllegalStateException,
        // with exactly this message.
        IllegalArgumentException count = assertThrows(IllegalArgumentException.class,
                () -> parse(HEADER + "#fields\tts\torig_bytes\n#types\ttime\tcount\n1.5\t12a\n"));
        assertEquals("Invalid number representation: 12a", count.getMessage());

        IllegalArgumentException setSeparator = assertThrows(IllegalArgumentException.class,
                () -> parse("#separator \\x09\n#set_separator\t;;\n#fields\tts\n#types\ttime\n1.5\n"));
        assertEquals("bad #set_separator directive.", setSeparator.getMessage());
    }
}
