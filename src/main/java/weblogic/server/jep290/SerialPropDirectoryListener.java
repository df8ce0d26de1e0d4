/*
 * Listens to one observed directory and hands each batch of added, changed and deleted
 * serial-filter property files to its processor.
 */
package weblogic.server.jep290;

import java.io.File;
import java.util.Collection;

import weblogic.management.utils.fileobserver.FileChangeListener;

public class SerialPropDirectoryListener implements FileChangeListener {
    private final SerialPropFileProcessor processor;

    public SerialPropDirectoryListener(SerialPropFileProcessor processor) {
        this.processor = processor;
    }

    public void onFilesChanged(Collection<File> addedFiles, Collection<File> changedFiles,
                               Collection<File> deletedFiles) throws Exception {
        processor.processFiles(addedFiles, changedFiles, deletedFiles);
    }
}
