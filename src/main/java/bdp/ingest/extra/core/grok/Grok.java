package bdp.ingest.extra.core.grok;

import io.krakens.grok.api.GrokCompiler;
import io.krakens.grok.api.Match;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns a line of text into a map through grok expressions; the pattern work is java-grok's.
 */
public class Grok {

    private GrokCompiler compiler;
    private final List<io.krakens.grok.api.Grok> patterns = new ArrayList<>();
    /**
     * Quick patterns are kept and tried in the order their names were first added.
     */
    private final Map<String, List<io.krakens.grok.api.Grok>> quickPatterns = new LinkedHashMap<>();

    public Grok() {
        compiler = newCompiler();
    }

    private static GrokCompiler newCompiler() {
        GrokCompiler compiler = GrokCompiler.newInstance();
        compiler.registerDefaultPatterns();
        return compiler;
    }

    /**
     * A named pattern that later expressions can use as %{name}.
     */
    public void addDefinition(String name, String pattern) {
        compiler.register(name, pattern);
    }

    /**
     * A full expression; the first one that matches a line gives its captures.
     */
    public void compilePattern(String pattern, boolean namedOnly) {
        // The expression is compiled now, so it can use only the definitions registered before
        // this call.
        patterns.add(compiler.compile(pattern, namedOnly));
    }

    /**
     * One of the patterns of a quick pattern: the first of them that matches anywhere in a line
     * stores the matched text under the quick pattern's name.
     */
    public void compileQuickPattern(String name, String pattern, boolean namedOnly) {
        quickPatterns.computeIfAbsent(name, key -> new ArrayList<>()).add(compiler.compile(pattern, namedOnly));
    }

    /**
     * Gives an empty map when nothing matches. Only the first full expression that matches adds
     * its captures.
     */
    public Map<String, Object> match(String line) {
        Map<String, Object> result = new HashMap<>();
        for (io.krakens.grok.api.Grok pattern : patterns) {
            Match match = pattern.match(line);
            if (!match.isNull()) {
                result.putAll(match.capture());
                break;
            }
        }
        // Quick patterns run after the full expressions, so a quick pattern's name replaces a
        // capture of the same name.
        quickPatterns.forEach((name, candidates) -> {
            for (io.krakens.grok.api.Grok pattern : candidates) {
                Match match = pattern.match(line);
                if (!match.isNull()) {
                    // The whole matched text is stored, not the pattern's captures.
                    result.put(name, line.substring(match.getStart(), match.getEnd()));
                    break;
                }
            }
        });
        return result;
    }

    /**
     * Forgets the patterns, the quick patterns and the extra definitions.
     */
    public void clear() {
        patterns.clear();
        quickPatterns.clear();
        // A fresh compiler keeps only the default patterns, dropping every definition added since.
        compiler = newCompiler();
    }
}
