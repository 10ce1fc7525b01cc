// Stand-in for the ingest service (not available here): does the service's part for one file, so
// that a parser can be run by hand.
package bdp.ingest.service.core.parse;

import bdp.ingest.api.Parser;

import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.calrissian.mango.collect.CloseableIterator;
import org.yaml.snakeyaml.Yaml;

/**
 * Usage: ParseFile &lt;parser class&gt; &lt;input file&gt; [settings.yaml]
 */
public final class ParseFile {

    public static void main(String[] args) throws Exception {
        if (args.length < 2 || args.length > 3) {
            System.err.println("Usage: ParseFile <parser class> <input file> [settings.yaml]");
            System.exit(2);
        }
        Parser<?> parser;
        try {
            parser = (Parser<?>) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("No parser class named " + args[0], e);
        }
        Map config = new HashMap();
        if (args.length == 3) {
            try (Reader reader = Files.newBufferedReader(Paths.get(args[2]))) {
                Map loaded = new Yaml().load(reader);
                if (loaded != null) {
                    config = loaded;
                }
            }
        }
        parser.setConfig(config);
        Path input = Paths.get(args[1]);
        try (InputStream in = Files.newInputStream(input);
             CloseableIterator<?> items = parser.parse(in, new InternalFileInfo(args[1], input.getFileName().toString()))) {
            while (items.hasNext()) {
                System.out.println(items.next());
            }
        }
    }
}
