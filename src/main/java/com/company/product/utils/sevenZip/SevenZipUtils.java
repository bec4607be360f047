package com.company.product.utils.sevenZip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

/**
 * Reads 7z archives with commons-compress.
 */
public final class SevenZipUtils {

    /** The 7z signature is 6 bytes long. */
    private static final int SIGNATURE_LENGTH = 6;

    /**
     * Called once per entry; the entry's data is read with sevenZFile.getInputStream(entry).
     * The archive must not be closed.
     */
    @FunctionalInterface
    public interface EntryProcessor {
        void process(SevenZFile sevenZFile, SevenZArchiveEntry entry) throws Exception;
    }

    private SevenZipUtils() {
    }

    /**
     * True when the file starts with the 7z signature; false for anything else, including a
     * missing or unreadable file.
     */
    public static boolean is7Zip(File file) {
        byte[] signature = new byte[SIGNATURE_LENGTH];
        int length;
        try (InputStream inputStream = Files.newInputStream(file.toPath())) {
            length = inputStream.readNBytes(signature, 0, signature.length);
        } catch (IOException | RuntimeException e) {
            return false;
        }
        return SevenZFile.matches(signature, length);
    }

    /**
     * Hands every entry, in archive order, to the processor. The first exception of the
     * processor ends the walk and is thrown as it is.
     */
    public static void processAllEntries(File file, EntryProcessor processor) throws Exception {
        try (SevenZFile sevenZFile = SevenZFile.builder().setFile(file).get()) {
            for (SevenZArchiveEntry entry : sevenZFile.getEntries()) {
                processor.process(sevenZFile, entry);
            }
        }
    }
}
