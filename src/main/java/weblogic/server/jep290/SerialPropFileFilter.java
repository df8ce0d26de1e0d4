/*
 * Accepts the serial-filter property files: every file whose name ends in "serial.properties".
 */
package weblogic.server.jep290;

import java.io.File;
import java.io.FileFilter;

public class SerialPropFileFilter implements FileFilter {
    private static final String SERIALPROP_CONFIG_FILENAME_SUFFIX = "serial.properties";

    public boolean accept(File file) {
        return file.isFile() && file.getName().endsWith(SERIALPROP_CONFIG_FILENAME_SUFFIX);
    }
}
