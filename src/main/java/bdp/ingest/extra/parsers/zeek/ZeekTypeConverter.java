package bdp.ingest.extra.parsers.zeek;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Maps Zeek type names to the aliases the parser's type registry decodes with, using a YAML table
 * loaded once when the class initializes. isContainerType decides whether a value must be split
 * into elements. getType picks the alias for one value, and for addresses it checks the value at
 * runtime to choose between IPv4 and IPv6.
 */
class ZeekTypeConverter {

    private static final String ZEEK_FIELD_TYPES_RESOURCE = "bdp/ingest/extra/parsers/zeek/zeek-field-types.yaml";


    private static final String ADDR = "addr";
    private static final String STR = "string";
    private static final String TABLE = "table";
    private static final String VECTOR = "vector";
    private static final String IPV4 = "ipv4";
    private static final String IPV6 = "ipv6";
    private static final String SET = "set";
    private static final String RECORD = "record";

    private static Map<String, String> TYPES = loadFieldTypes();

    private static Map<String, String> loadFieldTypes() {
        // Keys are lowercased on load, so lookups in getType match only lowercase type names.
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(ZEEK_FIELD_TYPES_RESOURCE) ) {
            Map<String, String> retVal = new HashMap<String, String>();
            Map<?, ?> data = new Yaml().load(in);
            for(Map.Entry entry : data.entrySet()) {
                retVal.put(entry.getKey().toString().toLowerCase(), entry.getValue().toString());
            }
            return retVal;
        } catch (IOException e) {
           throw new RuntimeException(e);
        }

    }

    static boolean isContainerType(String type) {
        // This is a plain substring test, so "set[addr]" and "vector[count]" both count as
        // containers.
        return type.contains(RECORD) || type.contains(VECTOR) || type.contains(TABLE) || type.contains(SET);
    }

    static String getType(String type, String value) {

        if (!TYPES.containsKey(type))
            throw new IllegalStateException("Unknown Zeek Type defined " + type);

        if (TYPES.get(type).equals(ADDR)) {
            try {
                // A literal IP is parsed without a lookup. A value that cannot be resolved makes
                // the field decode as a string.
                InetAddress address = InetAddress.getByName(value);
                if (address instanceof Inet4Address)
                    return IPV4;
                else if (address instanceof Inet6Address)
                    return IPV6;
            } catch(Exception e) {
                return STR;
            }
        }

        return TYPES.get(type);

    }

}
