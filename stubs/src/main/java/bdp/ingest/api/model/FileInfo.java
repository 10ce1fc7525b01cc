// Stand-in for the ingest service's API (the service is not available here): called members only.
package bdp.ingest.api.model;

/**
 * What the service tells a parser about the file it is parsing.
 */
public class FileInfo {

    private final String fileName;

    public FileInfo(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
