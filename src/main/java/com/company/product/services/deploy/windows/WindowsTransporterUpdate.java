package com.company.product.services.deploy.windows;

import com.company.product.services.core.annotations.N;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The naming conventions of one in-place Windows transporter update transaction.
 * It carries only data.
 */
record WindowsTransporterUpdate(String txId, String productFolderSmb, String installLocation,
                                String transporterInstallLocation) {

    /**
     * Templates for the conventionally derived locations, filled with the transporter folder
     * name and the transaction id through {@code MessageFormat}.
     */
    private static final String STAGING_FOLDER_TEMPLATE = "{0}.new-{1}";
    private static final String BACKUP_FOLDER_TEMPLATE = "{0}.old-{1}";

    /** Template for the leftover-files parking folder, named after the transporter folder. */
    private static final String SALVAGE_FOLDER_TEMPLATE = "{0}.salvage";

    static final String RECORD_FILE = "transporter-update.record";
    static final String RECORD_PENDING_FILE = "transporter-update.record.pending";
    /** Record line naming a location to adopt. */
    static final String ADOPT_PREFIX = "ADOPT ";
    /** Record line naming the location to recover from. */
    static final String RECOVERY_PREFIX = "RECOVERY ";
    /**
     * Record line of the form "MOVING <source> -> <destination>".
     */
    static final String MOVING_PREFIX = "MOVING ";
    /** The separator between the source and the destination path of a "MOVING" line. */
    static final String MOVE_ARROW = " -> ";

    /** The registry areas snapshotted for the update. */
    private static final List<String> REGISTRY_AREAS = List.of("service", "prefs", "uninst");

    private static final String MANIFEST_FILE_TEMPLATE = "{0}.manifest";
    private static final String SCRIPT_FILE_TEMPLATE = "update-{0}.ps1";
    private static final String BAT_FILE_TEMPLATE = "update-{0}.bat";

    /** Top-level names carried over from the previous layout. */
    private static final List<String> CARRY_OVER = List.of(
            "bh-logs", "bh-base", "bh-mount", "bh-cfg", "bh-vddk",
            "bhsvc.id", "certificate.pem", "activedc.conf", "scripts");

    /** The exit codes of the update script. */
    private static final int EXIT_COMMITTED = 0;
    private static final int EXIT_REPAIR_TARGET_RUNNING = 10;
    /** The refused range 20..39. */
    private static final int EXIT_REFUSED_FIRST = 20;
    private static final int EXIT_REFUSED_LAST = 39;
    /** Old version restored. */
    private static final int EXIT_FAILED_RESTORED = 40;
    private static final int EXIT_FAILED_DESTROYED = 50;

    enum OUTCOME { COMMITTED, REPAIR_TARGET_RUNNING, REFUSED_UNTOUCHED, FAILED_RESTORED, FAILED_DESTROYED, UNKNOWN }

    /** The journal state read off an existing protocol file. */
    enum RECORD_STATE { NONE, STAGED, OWNED, FINISHED }

    /**
     * One parsed state of the protocol file. "candidates" are the locations at which the
     * target may be.
     */
    record RecordSummary(RECORD_STATE state, String txId, String terminal, List<String> candidates, boolean owned) {

        /** The critical state of a destroyed target. */
        boolean isDestroyed() {
            // Depends only on the terminal text, so it still holds when a later PHASE OWNED line
            // has set the state back to OWNED.
            return "FAILED_DESTROYED".equals(terminal);
        }

        /** True when a recovery can do restoring work; a merely staged record needs nothing. */
        boolean hasSomethingToRecover() {
            return state == RECORD_STATE.OWNED || isDestroyed() || !candidates.isEmpty();
        }

        @N public String txId() {
            return txId;
        }

        @N public String terminal() {
            return terminal;
        }

    }

    //region Names

    /** The last path segment of the transporter install location. */
    private String transporterFolderName() {
        // Without a backslash the index is -1 and the whole location is returned;
        // "C:\P\Transporter" gives "Transporter".
        return transporterInstallLocation.substring(transporterInstallLocation.lastIndexOf('\\') + 1);
    }

    /** Where an update parks leftover files. */
    String salvageLocation() {
        return installLocation + "\\" + MessageFormat.format(SALVAGE_FOLDER_TEMPLATE, transporterFolderName());
    }

    /** The parking place as SMB folder URL, with a trailing slash. */
    String salvageFolderSmb() {
        return productFolderSmb + MessageFormat.format(SALVAGE_FOLDER_TEMPLATE, transporterFolderName()) + "/";
    }

    /**
     * The staging folder as SMB folder URL (with a trailing slash) and as Windows location
     * on the node. Both refer to the very same folder.
     */
    String stagingFolderSmb() {
        // With folder "Transporter" and txId "ab12" this is productFolderSmb +
        // "Transporter.new-ab12/". stagingLocation names the same folder under installLocation.
        return productFolderSmb + MessageFormat.format(STAGING_FOLDER_TEMPLATE, transporterFolderName(), txId) + "/";
    }

    String stagingLocation() {
        return installLocation + "\\" + MessageFormat.format(STAGING_FOLDER_TEMPLATE, transporterFolderName(), txId);
    }

    String backupLocation() {
        return installLocation + "\\" + MessageFormat.format(BACKUP_FOLDER_TEMPLATE, transporterFolderName(), txId);
    }

    /**
     * The SMB folder URL of a transaction folder directly in the install folder: the live one
     * or one of its ".old-"/".new-" siblings. Null for any other path.
     */
    @N
    String folderSmbFor(String location) {
        // The appended backslash keeps a sibling such as installLocation + "2" from matching. A
        // nested path is refused because its remainder fails isTransactionFolderName.
        if (location == null || !location.startsWith(installLocation + "\\")) {
            return null;
        }
        String name = location.substring(installLocation.length() + 1);
        return isTransactionFolderName(name) ? productFolderSmb + name + "/" : null;
    }

    private boolean isTransactionFolderName(String name) {
        String live = transporterFolderName();
        if (name.equals(live)) {
            return true;
        }
        for (String prefix : List.of(live + ".old-", live + ".new-")) {
            if (name.startsWith(prefix) && isTransactionId(name.substring(prefix.length()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts any non-empty run of hex digits and hyphens, in either case; a text of only hyphens
     * passes too.
     */
    private static boolean isTransactionId(String text) {
        if (text.isEmpty()) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '-' && Character.digit(c, 16) < 0) {
                return false;
            }
        }
        return true;
    }

    String recordPathSmb() {
        return productFolderSmb + RECORD_FILE;
    }

    /** The temporary companion of the protocol record. */
    String recordPendingPathSmb() {
        return productFolderSmb + RECORD_PENDING_FILE;
    }

    String recordLocation() {
        return installLocation + "\\" + RECORD_FILE;
    }

    /** The snapshot file names of the registry areas, one per area. */
    List<String> registrySnapshotNames() {
        // For txId "t1" this gives "t1.service.reg", "t1.prefs.reg" and "t1.uninst.reg".
        return REGISTRY_AREAS.stream().map(area -> txId + "." + area + ".reg").collect(Collectors.toList());
    }

    /** The captured output file names of the installer run: standard output, then error output. */
    List<String> installerOutputNames() {
        return List.of("install-" + txId + ".out.log", "install-" + txId + ".err.log");
    }

    String manifestName() {
        return MessageFormat.format(MANIFEST_FILE_TEMPLATE, txId);
    }

    String scriptName() {
        return MessageFormat.format(SCRIPT_FILE_TEMPLATE, txId);
    }

    String batName() {
        return MessageFormat.format(BAT_FILE_TEMPLATE, txId);
    }

    String batLocation() {
        return installLocation + "\\" + batName();
    }

    static List<String> carryOver() {
        return CARRY_OVER;
    }

    /** The carry-over list, rendered quoted for the generated script. */
    static String renderCarryOver() {
        return CARRY_OVER.stream().map(name -> "\"" + name + "\"").collect(Collectors.joining(", "));
    }

    //endregion

    /**
     * Fills the script header template with this transaction's names and locations through
     * {@code MessageFormat}. A null adopt backup location renders empty.
     */
    String renderHeader(String template, String manifestSha256, String manifestFormat,
                        boolean isRepairMode, @N String adoptBackupLocation) {
        List<String> captured = installerOutputNames();
        // Arguments by index: {0} txId, {1} install folder, {2} record, {3} manifest path, {4}
        // manifest digest, {5} manifest format, {6} staging, {7} backup, {8} carry-over, {9}
        // "true"/"false", {10} adopt backup, {11} salvage, {12} and {13} installer output. The
        // template goes through MessageFormat, so its literal single quotes and braces must be
        // quoted.
        return MessageFormat.format(template, txId, installLocation, recordLocation(),
                installLocation + "\\" + manifestName(), manifestSha256, manifestFormat,
                stagingLocation(), backupLocation(), renderCarryOver(),
                String.valueOf(isRepairMode),
                adoptBackupLocation == null ? "" : adoptBackupLocation,
                salvageLocation(),
                captured.get(0), captured.get(1));
    }

    /**
     * Maps the script's exit code to the outcome: 0 is committed, 10 a repair against a
     * running service, 20..39 a refusal with the install folder untouched, 40 the old version
     * restored, 50 the critical destroyed state.
     */
    static OUTCOME toOutcome(long exitCode) {
        // Checked before the switch, which cannot express a range.
        if (exitCode >= EXIT_REFUSED_FIRST && exitCode <= EXIT_REFUSED_LAST) {
            return OUTCOME.REFUSED_UNTOUCHED;
        }
        return switch ((int) exitCode) {
            case EXIT_COMMITTED -> OUTCOME.COMMITTED;
            case EXIT_REPAIR_TARGET_RUNNING -> OUTCOME.REPAIR_TARGET_RUNNING;
            case EXIT_FAILED_RESTORED -> OUTCOME.FAILED_RESTORED;
            case EXIT_FAILED_DESTROYED -> OUTCOME.FAILED_DESTROYED;
            default -> OUTCOME.UNKNOWN;
        };
    }

    /** The message key of a refused exit code; other codes fall back to files in use. */
    static String refusalMessageKey(long exitCode) {
        // Unlisted refusal codes such as 29 or 33 also get the files-in-use key.
        return switch ((int) exitCode) {
            case 20 -> "service.package.windows.transporter.refused.busy";
            case 21 -> "service.package.windows.transporter.refused.manifest";
            case 22 -> "service.package.windows.transporter.refused.account";
            case 23 -> "service.package.windows.transporter.refused.binary.path";
            case 24 -> "service.package.windows.transporter.refused.mounted";
            case 25 -> "service.package.windows.transporter.refused.reparse";
            case 26 -> "service.package.windows.transporter.refused.service.state";
            case 27 -> "service.package.windows.transporter.refused.no.installation";
            case 28 -> "service.package.windows.transporter.staging.in.flight";
            case 32 -> "service.package.windows.transporter.refused.abandoned";
            default -> "service.package.windows.transporter.files.in.use";
        };
    }

    /**
     * Reads the state off the lines of every protocol file given. Every line is verified by
     * its checksum, so a damaged entry is skipped instead of misinterpreted.
     */
    static RecordSummary readRecord(@N String[] content) {
        if (content == null) {
            return new RecordSummary(RECORD_STATE.NONE, null, null, List.of(), false);
        }
        RECORD_STATE state = RECORD_STATE.NONE;
        String recordedTxId = null;
        String terminal = null;
        List<String> candidates = new ArrayList<>();
        boolean owned = false;
        // Lines are read in order across the chunks, so later ones win. The last START and
        // TERMINAL are kept, a PHASE OWNED after TERMINAL sets the state back to OWNED, and owned
        // stays true once seen.
        for (String chunk : content) {
            if (chunk == null) {
                continue;
            }
            // Both CRLF and LF split; blank lines fail verification and are skipped.
            for (String entry : chunk.split("\r?\n")) {
                String line = verified(entry);
                if (line == null) {
                    continue;
                }
                if (line.startsWith("TERMINAL ")) {
                    state = RECORD_STATE.FINISHED;
                    terminal = line.substring("TERMINAL ".length()).trim();
                } else if ("PHASE OWNED".equals(line)) {
                    state = RECORD_STATE.OWNED;
                    owned = true;
                } else if (line.startsWith(MOVING_PREFIX)) {
                    int arrow = line.indexOf(MOVE_ARROW);
                    // The destination comes first; the source counts as a candidate as well,
                    // since the move may not have happened yet.
                    if (arrow > MOVING_PREFIX.length()) {
                        // Requires a non-empty source; "MOVING C:\a -> C:\b" yields the candidates
                        // [C:\b, C:\a].
                        candidates = locations(
                                line.substring(arrow + MOVE_ARROW.length()),
                                line.substring(MOVING_PREFIX.length(), arrow));
                    }
                } else if (line.startsWith(RECOVERY_PREFIX)) {
                    candidates = locations(line.substring(RECOVERY_PREFIX.length()));
                } else if (line.startsWith(ADOPT_PREFIX) && candidates.isEmpty()) {
                    // ADOPT fills the candidates only while none are set, so a later MOVING or
                    // RECOVERY line replaces it but a second ADOPT does not.
                    candidates = locations(line.substring(ADOPT_PREFIX.length()));
                } else if (line.startsWith("START ")) {
                    recordedTxId = line.substring("START ".length()).trim();
                    // START only moves NONE to STAGED and never downgrades OWNED or FINISHED.
                    if (state == RECORD_STATE.NONE) {
                        state = RECORD_STATE.STAGED;
                    }
                }
            }
        }
        return new RecordSummary(state, recordedTxId, terminal, List.copyOf(candidates), owned);
    }

    private static List<String> locations(String... values) {
        List<String> result = new ArrayList<>();
        for (String value : values) {
            String trimmed = value.trim();
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }
        return result;
    }

    /** The entry's payload without its checksum, or null if the entry is damaged or unreadable. */
    @N
    private static String verified(@N String entry) {
        if (entry == null) {
            return null;
        }
        // The last '|' is the separator, so a payload may itself contain '|'. The checksum is
        // trimmed and must match in upper case.
        int separator = entry.lastIndexOf('|');
        if (separator < 0) {
            return null;
        }
        String payload = entry.substring(0, separator);
        String checksum = entry.substring(separator + 1).trim();
        return checksum.equals(checksumOf(payload)) ? payload : null;
    }

    /** The four-hex-digit checksum of a record line's payload. */
    static String checksumOf(String payload) {
        int sum = 0;
        for (int i = 0; i < payload.length(); i++) {
            // The modulo keeps sum within 0..65535, so sum * 31 plus a char never overflows an
            // int. "AB" gives 65 * 31 + 66 = 2081, rendered "0821".
            sum = (sum * 31 + payload.charAt(i)) % 65536;
        }
        return String.format("%04X", sum);
    }

}
