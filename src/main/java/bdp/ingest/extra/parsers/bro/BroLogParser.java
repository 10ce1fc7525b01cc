package bdp.ingest.extra.parsers.bro;

import bdp.ingest.extra.parsers.zeek.ZeekLogParser;

/**
 * @deprecated use :bdp.ingest.extra.parsers.zeek.ZeekLogParser
 */
@Deprecated
public class BroLogParser extends ZeekLogParser {
}
