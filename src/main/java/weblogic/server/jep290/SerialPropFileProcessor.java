/*
 * Receives one batch of serial-filter property file changes: the files added, changed and deleted
 * since the previous look at the observed directories.
 */
package weblogic.server.jep290;

import java.io.File;
import java.util.Collection;

public interface SerialPropFileProcessor {
    void processFiles(Collection<File> addedFiles, Collection<File> changedFiles,
                      Collection<File> deletedFiles) throws Exception;
}
