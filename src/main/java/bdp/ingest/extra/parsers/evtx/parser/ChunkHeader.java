package bdp.ingest.extra.parsers.evtx.parser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.zip.CRC32;

/**
 * A 64 KiB chunk: its 512-byte header, then its event records up to the free space offset.
 */
public class ChunkHeader {
    static final int SIZE = 0x10000;
    private static final int HEADER_SIZE = 512;
    private static final byte[] SIGNATURE = "ElfChnk\0".getBytes(StandardCharsets.US_ASCII);
    private static final int RECORD_SIGNATURE = 0x00002a2a;
    /**
     * Signature, size, identifier and written time before the Binary XML, and the copy of the size
     * after it.
     */
    private static final int RECORD_OVERHEAD = 28;

    private final ByteBuffer chunk;
    private final BinXmlReader reader;
    private final int freeSpaceOffset;
    private int offset = HEADER_SIZE;

    ChunkHeader(byte[] data) throws MalformedChunkException {
        // A chunk shorter than 64 KiB is rejected as well.
        if (data.length < SIZE || !Arrays.equals(data, 0, SIGNATURE.length, SIGNATURE, 0, SIGNATURE.length)) {
            throw new MalformedChunkException("Chunk without ElfChnk signature");
        }
        chunk = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // The header checksum covers the first 120 bytes and bytes 128 to 512.
        CRC32 crc = new CRC32();
        crc.update(data, 0, 120);
        crc.update(data, 128, HEADER_SIZE - 128);
        // The int cast compares the low 32 bits of the CRC with the stored value.
        if ((int) crc.getValue() != chunk.getInt(124)) {
            throw new MalformedChunkException("Chunk header checksum mismatch");
        }
        // Compared unsigned so a negative stored value counts as large; anything past the chunk is
        // limited to SIZE.
        freeSpaceOffset = Integer.compareUnsigned(chunk.getInt(48), SIZE) < 0 ? chunk.getInt(48) : SIZE;
        // One reader per chunk, so names and templates are cached across its records.
        reader = new BinXmlReader(chunk);
    }

    public boolean hasNext() {
        // Iteration stops at the first place without a record signature, or where a record header
        // no longer fits.
        return offset + RECORD_OVERHEAD <= freeSpaceOffset && chunk.getInt(offset) == RECORD_SIGNATURE;
    }

    public EventRecord next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        int size = chunk.getInt(offset + 4);
        // The size must cover the overhead and fit below the free space offset.
        if (size < RECORD_OVERHEAD || size > freeSpaceOffset - offset) {
            throw new IllegalStateException("Malformed event record at chunk offset " + offset);
        }
        // The Binary XML lies between the 24-byte record header and the 4-byte copy of the size.
        RootNode rootNode = new RootNode(reader.readDocument(offset + 24, offset + size - 4));
        // Moves past a record only once its Binary XML has been read.
        offset += size;
        return new EventRecord(rootNode);
    }
}
