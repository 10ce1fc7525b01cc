package bdp.ingest.extra.parsers.bro.typeencoders;

/**
 * @deprecated use :bdp.ingest.extra.parsers.zeek.typeencoders.BooleanEncoder
 */
@Deprecated
public class BooleanEncoder extends bdp.ingest.extra.parsers.zeek.typeencoders.BooleanEncoder {
}
