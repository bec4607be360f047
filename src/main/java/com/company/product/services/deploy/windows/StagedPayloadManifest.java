package com.company.product.services.deploy.windows;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The manifest of the staged transporter payload: one "NKV-STAGED-1" listing of
 * the staged files with their sizes and SHA-256 digests, delimited by a "COUNT <n>" line.
 */
class StagedPayloadManifest {

    /** The format identifier, its first line. */
    static final String FORMAT_VERSION = "NKV-STAGED-1";

    /** The prefix of the end-of-list line carrying the file count. */
    static final String COUNT_PREFIX = "COUNT ";

    private static final char FIELD_SEPARATOR = '\t';

    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private long totalBytes;

    /** Registers one staged file. The path and a digest are mandatory: an entry without
     *  them would make the whole manifest unverifiable once rendered. */
    void add(String relativePath, long size, String sha256) {
        String path = normalizePath(relativePath);
        if (path.isEmpty()) {
            throw new IllegalArgumentException("staged entry has no path");
        }
        if (sha256 == null || sha256.isEmpty()) {
            throw new IllegalArgumentException("staged entry has no digest: " + path);
        }
        // The key is the lower-cased path, so paths that differ only in case count as one file.
        // The later add wins with its own spelling, size and digest, while the map keeps the
        // position of the first add.
        Entry replaced = entries.put(path.toLowerCase(Locale.ROOT), new Entry(path, size, sha256));
        if (replaced != null) {
            // A duplicate upload replaced the earlier size; keep the total honest.
            totalBytes -= replaced.size();
        }
        totalBytes += size;
    }

    int entryCount() {
        return entries.size();
    }

    long totalBytes() {
        return totalBytes;
    }

    /** The rendered manifest: format line, one tab separated record per file, the file count. */
    String render() {
        StringBuilder text = new StringBuilder(FORMAT_VERSION).append('\n');
        // Records come out in first-registration order, so rendering the same adds twice gives
        // identical text.
        for (Entry entry : entries.values()) {
            text.append(entry.size()).append(FIELD_SEPARATOR)
                    .append(entry.sha256()).append(FIELD_SEPARATOR)
                    .append(entry.path()).append('\n');
        }
        return text.append(COUNT_PREFIX).append(entries.size()).append('\n').toString();
    }

    /** The canonical backslash relative path: "/" converted, leading ".\" and "\" and trailing "\" stripped. */
    static String normalizePath(String path) {
        // For example "./bin/x.dll/" becomes "bin\x.dll". ".\" is stripped before "\", so "\.\a"
        // ends as ".\a". Null gives "", which add rejects.
        if (path == null) {
            return "";
        }
        String normalized = path.replace('/', '\\');
        while (normalized.startsWith(".\\")) {
            normalized = normalized.substring(2);
        }
        while (normalized.startsWith("\\")) {
            normalized = normalized.substring(1);
        }
        while (normalized.endsWith("\\")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /** One staged file. */
    private record Entry(String path, long size, String sha256) {
    }
}
