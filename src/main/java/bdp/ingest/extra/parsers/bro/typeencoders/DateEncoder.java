package bdp.ingest.extra.parsers.bro.typeencoders;

/**
 * @deprecated use :bdp.ingest.extra.parsers.zeek.typeencoders.DateEncoder
 */
@Deprecated
public class DateEncoder extends bdp.ingest.extra.parsers.zeek.typeencoders.DateEncoder {
}
