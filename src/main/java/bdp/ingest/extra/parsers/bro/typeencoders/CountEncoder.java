package bdp.ingest.extra.parsers.bro.typeencoders;

/**
 * @deprecated use :bdp.ingest.extra.parsers.zeek.typeencoders.CountEncoder
 */
@Deprecated
public class CountEncoder extends bdp.ingest.extra.parsers.zeek.typeencoders.CountEncoder {
}
