package bdp.ingest.extra.parsers.util;

import bdp.ingest.api.model.FileInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

/**
 * Helpers for the streams that parsers are handed.
 */
public final class StreamUtilities {

    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private StreamUtilities() {
    }

    /**
     * The stream of the first entry of a zip; closing it closes the given stream.
     */
    public static InputStream getFirstZipEntryInputStream(InputStream inputStream, FileInfo fileInfo) {
        ZipInputStream zip = new ZipInputStream(inputStream);
        try {
            // getNextEntry leaves the stream at the start of that entry's data. A zip with no
            // entries gives null here and fails, as does an unreadable one.
            if (zip.getNextEntry() == null) {
                throw new IllegalStateException("No entry in zip file: " + fileInfo.getFileName());
            }
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read zip file: " + fileInfo.getFileName(), e);
        }
        // Reads return the first entry's bytes and end where that entry ends, so any later entries
        // are never read.
        return zip;
    }
}
