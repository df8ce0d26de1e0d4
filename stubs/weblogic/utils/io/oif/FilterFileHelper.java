/*
 * Stand-in for the host server's filter file helper: reads, writes and checksums the
 * *serial.properties filter files.
 */
package weblogic.utils.io.oif;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.zip.CRC32;

/**
 * Static helpers over plain file paths: getFileCheckSum returns a CRC-32 of the whole file, or 0
 * when reading fails, and writeProperties creates missing parent folders first.
 */
public final class FilterFileHelper {
    public static boolean checkSerialPropFileExists(String path) {
        return new File(path).isFile();
    }

    public static Properties loadProperties(String path) throws IOException {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get(path))) {
            props.load(in);
        }
        return props;
    }

    /** CRC-32 of the file's bytes, 0 when the file is absent or unreadable. */
    public static long getFileCheckSum(String path) {
        try {
            CRC32 crc = new CRC32();
            crc.update(Files.readAllBytes(Paths.get(path)));
            return crc.getValue();
        } catch (IOException e) {
            return 0;
        }
    }

    public static String createFormattedString(String name, String value) {
        return name + "=" + (value == null ? "" : value) + System.lineSeparator();
    }

    public static void writeProperties(String path, String content) throws IOException {
        Path file = Paths.get(path);
        Files.createDirectories(file.toAbsolutePath().getParent());
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
    }
}
