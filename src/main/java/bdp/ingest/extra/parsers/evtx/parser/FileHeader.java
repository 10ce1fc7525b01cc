package bdp.ingest.extra.parsers.evtx.parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * The 4096-byte header of an EVTX file, and the 64 KiB chunks that follow it in the stream.
 */
public class FileHeader {
    private static final int SIZE = 4096;
    private static final byte[] SIGNATURE = "ElfFile\0".getBytes(StandardCharsets.US_ASCII);

    private final InputStream inputStream;
    private byte[] nextChunk;

    public FileHeader(InputStream inputStream) throws IOException {
        this.inputStream = inputStream;
        // readNBytes gives fewer bytes only at the end of the stream, so a short file is rejected.
        byte[] header = inputStream.readNBytes(SIZE);
        if (header.length < SIZE || !Arrays.equals(header, 0, SIGNATURE.length, SIGNATURE, 0, SIGNATURE.length)) {
            throw new IOException("Not an EVTX file: the file header has no ElfFile signature");
        }
    }

    /**
     * Reads the next chunk ahead; zero-filled chunks, which pad the end of a log file, are passed
     * over. The chunk count of the header is not used, since a dirty file may hold more chunks.
     */
    public boolean hasNext() throws IOException {
        while (nextChunk == null) {
            // A short last chunk is still taken; ChunkHeader then rejects it as malformed.
            byte[] chunk = inputStream.readNBytes(ChunkHeader.SIZE);
            if (chunk.length == 0) {
                return false;
            }
            if (!isZeroFilled(chunk)) {
                nextChunk = chunk;
            }
        }
        return true;
    }

    /**
     * The next chunk; a chunk with a wrong signature or header checksum fails once it has been
     * read past, so that the following chunk can still be read.
     */
    public ChunkHeader next() throws IOException, MalformedChunkException {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        byte[] chunk = nextChunk;
        // Cleared before the chunk is checked, so a malformed chunk is still passed over.
        nextChunk = null;
        return new ChunkHeader(chunk);
    }

    private static boolean isZeroFilled(byte[] data) {
        for (byte b : data) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }
}
