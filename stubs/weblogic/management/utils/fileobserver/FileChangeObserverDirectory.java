/*
 * Stand-in for the host server's observed folder: the files of one folder that a filter accepts,
 * compared by name, size and last-modified time with the previous listing. The listing taken when
 * the observer is made is the baseline; a missing folder counts as empty.
 */
package weblogic.management.utils.fileobserver;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileChangeObserverDirectory {
    private final File directory;
    private final FileFilter filter;
    private final FileChangeListener[] listeners;
    /** Size and last-modified time of each file of the previous listing, by file. */
    private Map<File, List<Long>> lastListing;

    public FileChangeObserverDirectory(File directory, FileFilter filter, FileChangeListener[] listeners) {
        this.directory = directory;
        this.filter = filter;
        this.listeners = listeners;
        this.lastListing = list();
    }

    private Map<File, List<Long>> list() {
        Map<File, List<Long>> listing = new HashMap<File, List<Long>>();
        File[] files = directory.listFiles(filter);
        if (files != null) {
            for (File file : files) {
                listing.put(file, List.of(file.length(), file.lastModified()));
            }
        }
        return listing;
    }

    void poll() throws Exception {
        Map<File, List<Long>> listing = list();
        List<File> added = new ArrayList<File>();
        List<File> changed = new ArrayList<File>();
        List<File> deleted = new ArrayList<File>(lastListing.keySet());
        deleted.removeAll(listing.keySet());
        for (Map.Entry<File, List<Long>> entry : listing.entrySet()) {
            List<Long> previous = lastListing.get(entry.getKey());
            if (previous == null) {
                added.add(entry.getKey());
            } else if (!previous.equals(entry.getValue())) {
                changed.add(entry.getKey());
            }
        }
        lastListing = listing;
        if (!added.isEmpty() || !changed.isEmpty() || !deleted.isEmpty()) {
            for (FileChangeListener listener : listeners) {
                listener.onFilesChanged(added, changed, deleted);
            }
        }
    }
}
