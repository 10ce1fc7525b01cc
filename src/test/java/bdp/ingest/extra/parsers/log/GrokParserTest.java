/*
 * Runs text through the Grok parser, one result map per input line, and checks how its settings
 * are applied. extra-definitions adds named patterns that the patterns list can use, and
 * quick-patterns adds fields found by plain regular expressions. A later setConfig replaces the
 * whole earlier configuration, extra definitions included.
 */
package bdp.ingest.extra.parsers.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import bdp.ingest.api.Parser;
import bdp.ingest.api.model.FileInfo;

import com.google.common.collect.ImmutableMap;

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

public class GrokParserTest {

    /**
     * Parses the text as UTF-8 and gathers every map, closing the iterator afterwards.
     */
    private static List<Map<String, Object>> parse(Parser<Map<String, Object>> parser, String text) {
        List<Map<String, Object>> items = new ArrayList<>();
        try (CloseableIterator<Map<String, Object>> it = parser.parse(
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), new FileInfo("access.log"))) {
            it.forEachRemaining(items::add);
        }
        return items;
    }

    @Test
    public void eachLineThroughPatternsAndQuickPatterns() {
        Map<String, Object> config = new HashMap<>();
        config.put("extra-definitions", ImmutableMap.of("METHOD", "GET|POST"));
        config.put("patterns", Arrays.asList("%{IP:client} %{METHOD:method} %{URIPATH:path} %{NUMBER:status}",
                "backend=%{WORD:backend} took %{NUMBER:ms} ms"));
        config.put("quick-patterns", ImmutableMap.of("error", Arrays.asList("[45]\\d\\d$", "failed")));

        // Line one fits the first pattern and its trailing 404 matches [45]\d\d$, so error is 404;
        // line two fits the second pattern and contains failed, so error is failed; line three
        // fits nothing and still gives an empty map.
        List<Map<String, Object>> items = parse(new GrokParser().setConfig(config),
                "10.0.0.5 GET /index.html 404\nbackend=db2 took 1500 ms failed\nnothing to see\n");

        assertEquals(Arrays.asList(
                ImmutableMap.of("client", "10.0.0.5", "method", "GET", "path", "/index.html", "status", "404", "error", "404"),
                ImmutableMap.of("backend", "db2", "ms", "1500", "error", "failed"),
                Collections.emptyMap()), items);
    }

    @Test
    public void settingsAreCheckedAndReplaced() {
        // Extra definitions alone, with no patterns, are refused, as is a pattern naming an
        // undefined pattern.
        assertThrows(RuntimeException.class,
                () -> new GrokParser().setConfig(ImmutableMap.of("extra-definitions", ImmutableMap.of("A", "a"))));
        assertThrows(IllegalArgumentException.class,
                () -> new GrokParser().setConfig(ImmutableMap.of("patterns", "%{NO_SUCH_PATTERN:x}")));

        GrokParser parser = new GrokParser();
        parser.setConfig(ImmutableMap.of("extra-definitions", ImmutableMap.of("PET", "cat|dog"), "patterns", "%{PET:pet}"));
        // The second call replaces the first, so NUMBER finds 42 within dog 42, and PET is no
        // longer defined, which makes a PET pattern fail.
        parser.setConfig(ImmutableMap.of("patterns", "%{NUMBER:n}"));
        assertEquals(Collections.singletonList(ImmutableMap.of("n", "42")), parse(parser, "dog 42\n"));
        assertThrows(IllegalArgumentException.class, () -> parser.setConfig(ImmutableMap.of("patterns", "%{PET:pet}")));
    }
}
