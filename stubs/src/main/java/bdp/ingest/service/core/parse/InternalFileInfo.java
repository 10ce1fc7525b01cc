// Stand-in for the ingest service's API (the service is not available here): called members only.
package bdp.ingest.service.core.parse;

import bdp.ingest.api.model.FileInfo;

/**
 * The service's own view of a file: adds the name it is kept under in the proc folder.
 */
public class InternalFileInfo extends FileInfo {

    private final String uniqueFileName;

    public InternalFileInfo(String fileName, String uniqueFileName) {
        super(fileName);
        this.uniqueFileName = uniqueFileName;
    }

    public String getUniqueFileName() {
        return uniqueFileName;
    }
}
