/*
 * Tests the parsing of the Windows update record, the mapping of exit codes to outcomes and
 * refusal messages, and the rendering of the staged payload manifest. Record lines are built by
 * the line helper as a payload plus its computed checksum, so a test can mix such lines with a
 * line whose checksum is written by hand.
 */
package com.company.product.services.deploy.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.services.i18n.LangRemoteDeploy;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The update record protocol and the staged payload manifest that the Windows update rests on.
 */
class WindowsUpdateRulesTest {

    /**
     * Joins the payload and the checksum that WindowsTransporterUpdate computes with "|", the form
     * readRecord treats as a verified line.
     */
    private static String line(String payload) {
        return payload + "|" + WindowsTransporterUpdate.checksumOf(payload);
    }

    @Test
    void recordIsReadOnlyFromVerifiedLinesAndLaterLinesWin() {
        // The COMMITTED line is not built by line() and is followed by a verified FAILED_DESTROYED
        // line, which is the terminal the assertions expect.
        String record = String.join("\r\n",
                line("START tx1"),
                line("PHASE OWNED"),
                line("MOVING C:\\P\\transporter -> C:\\P\\transporter.old-tx1"),
                "TERMINAL COMMITTED|0000",
                line("TERMINAL FAILED_DESTROYED"));
        // The record arrives as an array whose second element is null, and readRecord must still
        // produce a summary.
        WindowsTransporterUpdate.RecordSummary summary = WindowsTransporterUpdate.readRecord(new String[]{record, null});

        assertEquals(WindowsTransporterUpdate.RECORD_STATE.FINISHED, summary.state());
        assertEquals("tx1", summary.txId());
        assertEquals("FAILED_DESTROYED", summary.terminal());
        // The candidates list the moved-to path first and the original path second, the reverse of
        // the order on the MOVING line.
        assertEquals(List.of("C:\\P\\transporter.old-tx1", "C:\\P\\transporter"), summary.candidates());
        assertTrue(summary.owned());
        assertTrue(summary.isDestroyed());
        assertTrue(summary.hasSomethingToRecover());
    }

    @Test
    void onlyStagedRecordNeedsNoRecovery() {
        // A record holding only START reads as STAGED with nothing to recover, and a null array
        // reads as NONE.
        WindowsTransporterUpdate.RecordSummary staged = WindowsTransporterUpdate.readRecord(new String[]{line("START tx2")});
        assertEquals(WindowsTransporterUpdate.RECORD_STATE.STAGED, staged.state());
        assertFalse(staged.hasSomethingToRecover());
        assertEquals(WindowsTransporterUpdate.RECORD_STATE.NONE, WindowsTransporterUpdate.readRecord(null).state());
    }

    @Test
    void exitCodesMapToOutcomesAndRefusalsToExistingMessages() {
        assertEquals(WindowsTransporterUpdate.OUTCOME.COMMITTED, WindowsTransporterUpdate.toOutcome(0));
        assertEquals(WindowsTransporterUpdate.OUTCOME.REPAIR_TARGET_RUNNING, WindowsTransporterUpdate.toOutcome(10));
        assertEquals(WindowsTransporterUpdate.OUTCOME.REFUSED_UNTOUCHED, WindowsTransporterUpdate.toOutcome(20));
        assertEquals(WindowsTransporterUpdate.OUTCOME.REFUSED_UNTOUCHED, WindowsTransporterUpdate.toOutcome(39));
        assertEquals(WindowsTransporterUpdate.OUTCOME.FAILED_RESTORED, WindowsTransporterUpdate.toOutcome(40));
        assertEquals(WindowsTransporterUpdate.OUTCOME.FAILED_DESTROYED, WindowsTransporterUpdate.toOutcome(50));
        assertEquals(WindowsTransporterUpdate.OUTCOME.UNKNOWN, WindowsTransporterUpdate.toOutcome(1));
        // Every refusal code from 20 to 39 must map to a message key whose text contains the host
        // argument.
        for (int code = 20; code <= 39; code++) {
            String message = LangRemoteDeploy.get(WindowsTransporterUpdate.refusalMessageKey(code), "host1", "reason1");
            assertTrue(message.contains("host1"), message);
        }
    }

    @Test
    void manifestRendersOneRecordPerFileIgnoringCase() {
        StagedPayloadManifest manifest = new StagedPayloadManifest();
        manifest.add("./bin/a.dll", 10, "aa");
        manifest.add("bhsvc.exe", 5, "bb");
        manifest.add("BIN\\A.DLL/", 7, "cc");

        assertEquals(2, manifest.entryCount());
        assertEquals(12, manifest.totalBytes());
        // The first and third adds name the same file once case, "./" and the trailing slash are
        // ignored, so the later add (7 bytes, "cc") is kept and the total is 7 + 5 = 12.
        assertEquals("NKV-STAGED-1\n7\tcc\tBIN\\A.DLL\n5\tbb\tbhsvc.exe\nCOUNT 2\n", manifest.render());
        // A path with nothing left after normalising and an empty checksum are both rejected.
        assertThrows(IllegalArgumentException.class, () -> manifest.add("\\", 1, "dd"));
        assertThrows(IllegalArgumentException.class, () -> manifest.add("x", 1, ""));
    }
}
