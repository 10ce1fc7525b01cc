// Stand-in for the ingest service's API (the service is not available here): called members only.
package bdp.ingest.transforms.common;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Helpers the parsers use to read their settings.
 */
public final class TransformUtilities {

    private TransformUtilities() {
    }

    public static Map<String, String> convertMapSS(Map map) {
        Map<String, String> converted = new LinkedHashMap<>();
        for (Object entry : map.entrySet()) {
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) entry;
            converted.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
        }
        return converted;
    }

    public static Collection<String> extractSingleOrCollection(Map config, String key, Class<?> caller) {
        Object value = config.get(key);
        if (value == null) {
            throw new IllegalArgumentException(String.format("%s requires a value for '%s'", caller.getName(), key));
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(String::valueOf).collect(Collectors.toList());
        }
        return Collections.singletonList(value.toString());
    }
}
