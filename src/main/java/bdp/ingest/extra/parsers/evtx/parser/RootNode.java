package bdp.ingest.extra.parsers.evtx.parser;

import java.util.List;

/**
 * The Binary XML document of one event record.
 */
public record RootNode(List<BinXmlNode> children) {
}
