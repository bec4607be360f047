package com.company.product.services.deploy.core;

import com.hierynomus.mserref.NtStatus;
import com.hierynomus.mssmb2.SMBApiException;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Set;

/**
 * Checked wrapper for every failure of a PackageDeploymentService operation. The original error is
 * its cause.
 */
public class PackageDeploymentServiceException extends Exception {

    /**
     * Exit code of the transporter mount probe and of the installer when the transporter's mount
     * folder is not empty or still mounted. Must stay equal to the "exit 11" of
     * LinuxDeploymentServiceImpl.TRANSPORTER_MOUNT_NOT_EMPTY_PROBE.
     */
    public static final int MOUNT_FOLDER_NOT_EMPTY_EXIT_CODE = 11;

    /**
     * Exit code of the installer when the host lacks the disk space for the update. The installer
     * is not among these sources: this value must match the installer's own out-of-space exit
     * code, and must stay different from MOUNT_FOLDER_NOT_EMPTY_EXIT_CODE.
     */
    public static final int NOT_ENOUGH_SPACE_EXIT_CODE = 12;

    /**
     * Windows wording of an access-denied failure, matched in lower case.
     */
    private static final String ACCESS_IS_DENIED = "access is denied";

    public PackageDeploymentServiceException(Throwable cause) {
        super(cause);
    }

    /**
     * True when some exception in the cause chain is an access-denied failure: an SMB reply with
     * STATUS_ACCESS_DENIED, or a message saying "access is denied" in any letter case. The walk
     * stops at a cycle.
     */
    public boolean isAccessDenied() {
        long accessDenied = NtStatus.STATUS_ACCESS_DENIED.getValue();
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable current = getCause(); current != null && seen.add(current); current = current.getCause()) {
            if (current instanceof SMBApiException && ((SMBApiException) current).getStatusCode() == accessDenied) {
                return true;
            }
            String message = current.getMessage();
            if (message != null && message.toLowerCase(Locale.ROOT).contains(ACCESS_IS_DENIED)) {
                return true;
            }
        }
        return false;
    }
}
