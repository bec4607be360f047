package com.company.product.utils.zip;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Reads zip archives front to back with a ZipInputStream, each entry described as the archive's
 * central directory gives it.
 */
public final class ZipUtils {

    /** "PK\3\4", the local file header that starts every zip with entries. */
    private static final byte[] LOCAL_FILE_HEADER = {0x50, 0x4b, 0x03, 0x04};
    /** "PK\5\6", the end of central directory record that starts an empty zip. */
    private static final byte[] EMPTY_ARCHIVE = {0x50, 0x4b, 0x05, 0x06};

    /**
     * Called once per entry with the stream positioned at the start of that entry's data, and the
     * entry from the central directory, which carries its sizes even where the local header leaves
     * them to a data descriptor. The stream must not be closed, since it goes on to read the
     * following entries.
     */
    @FunctionalInterface
    public interface EntryProcessor {
        void process(ZipInputStream zipInputStream, ZipEntry zipEntry) throws Exception;
    }

    private ZipUtils() {
    }

    /**
     * True when the file starts with a zip signature; false for anything else, including a
     * missing or unreadable file.
     */
    public static boolean isZip(File file) {
        byte[] signature = new byte[4];
        try (InputStream inputStream = Files.newInputStream(file.toPath())) {
            if (inputStream.readNBytes(signature, 0, signature.length) != signature.length) {
                return false;
            }
        } catch (IOException | RuntimeException e) {
            return false;
        }
        return Arrays.equals(signature, LOCAL_FILE_HEADER)
               || Arrays.equals(signature, EMPTY_ARCHIVE);
    }

    /**
     * Hands every entry, in archive order, to the processor. The first exception of the
     * processor ends the walk and is thrown as it is.
     */
    public static void processAllEntries(File file, EntryProcessor processor) throws Exception {
        try (ZipFile zipFile = new ZipFile(file);
             ZipInputStream zipInputStream = new ZipInputStream(
                     new BufferedInputStream(Files.newInputStream(file.toPath())))) {
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                processor.process(zipInputStream, zipFile.getEntry(zipEntry.getName()));
                zipInputStream.closeEntry();
            }
        }
    }
}
