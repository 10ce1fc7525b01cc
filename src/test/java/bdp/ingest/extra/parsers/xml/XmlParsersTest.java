/*
 * Feeds small XML documents to the raw and smart XML parsers and checks the records they build.
 * FEED has header content (a version attribute, a title and a meta block) before its item
 * elements, with an entity and CDATA sections in the text. Each test closes FEED itself, so extra
 * items or broken markup can be appended. Records come as inflated maps by default and as dotted
 * keys with flatten-output; header values ride along in each record unless ignore-header is set.
 */
package bdp.ingest.extra.parsers.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import bdp.ingest.api.Parser;
import bdp.ingest.api.model.FileInfo;
import bdp.ingest.api.model.Record;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSetMultimap;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.calrissian.mango.collect.CloseableIterator;
import org.junit.Test;

public class XmlParsersTest {

    /**
     * FEED has no closing feed tag; every use appends one, sometimes after more items.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><feed version=\"2\"><title>News</title>"
            + "<meta><generator>gen</generator></meta>"
            + "<item id=\"1\"><title>A &amp; B</title><tag>x</tag><tag>y</tag></item>"
            + "<item id=\"2\"><title><![CDATA[C]]></title><tag>z</tag></item>";

    private static List<Record> parse(Parser<Record> parser, String xml) {
        List<Record> records = new ArrayList<>();
        try (CloseableIterator<Record> it = parser.parse(
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), new FileInfo("feed.xml"))) {
            it.forEachRemaining(records::add);
        }
        return records;
    }

    /**
     * Builds a config from alternating keys and values; an odd count fails on the missing last
     * value.
     */
    private static Map<String, Object> config(Object... keysAndValues) {
        Map<String, Object> config = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            config.put(keysAndValues[i].toString(), keysAndValues[i + 1]);
        }
        return config;
    }

    private static Object only(Record record, String key) {
        assertEquals(1, record.getData().get(key).size());
        return record.getData().get(key).iterator().next();
    }

    @Test
    public void rawParserInflatesAndFlattensItems() {
        // Each item becomes a record with attributes under @ names; A &amp; B arrives as A & B and
        // CDATA as plain text.
        List<Record> inflated = parse(new RawXmlParser().setConfig(config("group-by", "/feed/item",
                "ignore-path", Arrays.asList("/feed/m", "/feed/meta", "/feed/meta/generator"))), FEED + "</feed>");

        assertEquals(2, inflated.size());
        // Repeated tag children collect into one list in document order.
        assertEquals(Collections.singletonList(ImmutableMap.of("@id", "1", "title", Arrays.asList("A & B"),
                "tag", Arrays.asList("x", "y"))), only(inflated.get(0), "item"));
        assertEquals(Collections.singletonList(ImmutableMap.of("@id", "2", "title", Arrays.asList("C"),
                "tag", Arrays.asList("z"))), only(inflated.get(1), "item"));
        // The second record also carries the feed header map, with version and title but no meta,
        // so header content is not kept to the first record only.
        assertEquals(Collections.singletonList(ImmutableMap.of("@version", "2", "title", Arrays.asList("News"))),
                only(inflated.get(1), "feed"));

        List<Record> flattened = parse(new RawXmlParser().setConfig(config("group-by", "/feed/item",
                "ignore-path", "/feed/meta", "flatten-output", "true")), FEED + "</feed>");

        // Flattened keys start at the item segment, attribute names lose the @, header keys keep
        // their whole path from feed, and the exact match shows nothing of meta is present.
        assertEquals(ImmutableSetMultimap.builder().put("item.id", "1").put("item.title", "A & B")
                .putAll("item.tag", "x", "y").put("feed.version", "2").put("feed.title", "News").build(),
                ImmutableSetMultimap.copyOf(flattened.get(0).getData()));
    }

    @Test
    public void smartParserDiscoversTheRecordPath() {
        // Two more items, one empty and one whose title is CDATA, so the smart parser must keep
        // producing records after the discovery count of 3.
        String xml = FEED + "<item id=\"3\"/><item id=\"4\"><title><![CDATA[D]]></title></item></feed>";
        for (boolean ignoreHeader : new boolean[] {false, true}) {
            List<Record> records = parse(new SmartXmlParser().setConfig(
                    config("group-by-discovery-count", 3, "ignore-header", ignoreHeader)), xml);

            assertEquals(4, records.size());
            for (int i = 0; i < 4; i++) {
                Map<?, ?> item = (Map<?, ?>) ((List<?>) only(records.get(i), "item")).get(0);
                assertEquals(String.valueOf(i + 1), item.get("@id"));
                // The smart parser adds @groupBy and @groupByParent to each item, naming the
                // discovered element and its parent.
                assertEquals("item", item.get("@groupBy"));
                assertEquals("feed", item.get("@groupByParent"));
                // Each record holds item plus the feed header, or only item when the header is
                // ignored.
                assertEquals(ignoreHeader ? 1 : 2, records.get(i).getData().keySet().size());
            }
            assertEquals(Arrays.asList("D"), ((Map<?, ?>) ((List<?>) only(records.get(3), "item")).get(0)).get("title"));
        }

        List<Record> flattened = parse(new SmartXmlParser().setConfig(
                config("group-by-discovery-count", 3, "flatten-output", true)), xml);
        assertEquals(4, flattened.size());
        assertEquals("1", only(flattened.get(0), "item.id"));
        assertEquals("item", only(flattened.get(0), "groupBy"));
        // Without an ignore-path the meta header is kept, and it reaches the fourth record under
        // its full path.
        assertEquals("gen", only(flattened.get(3), "feed.meta.generator"));
    }

    @Test
    public void settingsAndMalformedInput() {
        // ignore-path without group-by is refused.
        assertThrows(IllegalArgumentException.class, () -> new RawXmlParser().setConfig(config("ignore-path", "/feed/meta")));

        List<Record> noHeader = parse(new RawXmlParser().setConfig(config("group-by", "/feed/item",
                "ignore-header", true)), FEED + "</feed>");
        assertEquals(2, noHeader.size());
        // With ignore-header the records hold only the item key.
        assertEquals(Collections.singleton("item"), noHeader.get(0).getData().keySet());

        Parser<Record> twice = new RawXmlParser().setConfig(config("group-by", "/feed/item", "ignore-path", "/feed/meta"));
        // Setting the config again replaces it: group-by moves to /feed/meta and the earlier
        // ignore-path of /feed/meta no longer hides it, giving one meta record.
        List<Record> meta = parse(twice.setConfig(config("group-by", "/feed/meta")), FEED + "</feed>");
        assertEquals(1, meta.size());
        assertEquals(Collections.singletonList(ImmutableMap.of("generator", Arrays.asList("gen"))), only(meta.get(0), "meta"));

        Parser<Record> parser = new RawXmlParser().setConfig(config("group-by", "/feed/item"));
        CloseableIterator<Record> it = parser.parse(new ByteArrayInputStream(
                (FEED + "<item id=\"3\"><title>broken</item></feed>").getBytes(StandardCharsets.UTF_8)), new FileInfo("feed.xml"));
        // Records are read lazily: both good items come out before the unclosed title inside item
        // 3 is reached, and only the next call fails.
        it.next();
        it.next();
        assertThrows(RuntimeException.class, it::next);
    }
}
