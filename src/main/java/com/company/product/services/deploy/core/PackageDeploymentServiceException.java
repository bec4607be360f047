package com.company.product.services.deploy.core;

import com.company.product.services.deploy.smb.session.SmbUtils;

import org.apache.commons.lang3.exception.ExceptionUtils;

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

    public PackageDeploymentServiceException(Throwable cause) {
        super(cause);
    }

    /**
     * True when some exception in the cause chain is an SMB access-denied failure.
     */
    public boolean isAccessDenied() {
        return ExceptionUtils.getThrowableList(getCause()).stream().anyMatch(SmbUtils::isAccessDeniedException);
    }
}
