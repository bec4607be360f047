package com.company.product.services.deploy.smb.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The smb:// path forms that every Windows job converts.
 */
class SmbUtilsTest {

    @Test
    void smbPathsBecomeWindowsAndShareRelativePaths() {
        assertEquals("C:\\Program Files\\P\\transporter",
                SmbUtils.convertSmbPathToLocalPath("smb://host/C$/Program Files/P/transporter"));
        // A trailing slash in the URL survives as a trailing backslash.
        assertEquals("C:\\x\\", SmbUtils.convertSmbPathToLocalPath("SMB://host/C$/x/"));
        assertEquals("C:\\local", SmbUtils.convertSmbPathToLocalPath("C:\\local"));
        // The share-relative form drops the host, the share and the trailing slash; when only the
        // share is present, the share name itself is returned.
        assertEquals("Program Files\\P", SmbUtils.convertSmb1PathToSmb2Path("smb://host/C$/Program Files/P/"));
        assertEquals("C$", SmbUtils.convertSmb1PathToSmb2Path("smb://host/C$/"));
        assertTrue(SmbUtils.onlyHasShareName("smb://host/C$/"));
        assertFalse(SmbUtils.onlyHasShareName("smb://host/C$/x"));
    }
}
