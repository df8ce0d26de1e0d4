/*
 * Stand-in for the host server's file change listener: told, once per poll that found changes,
 * which files of an observed folder were added, changed and deleted.
 */
package weblogic.management.utils.fileobserver;

import java.io.File;
import java.util.Collection;

public interface FileChangeListener {
    void onFilesChanged(Collection<File> addedFiles, Collection<File> changedFiles,
            Collection<File> deletedFiles) throws Exception;
}
