/*
 * Buffers writes to an SMB file and ties the file handle, the disk share and the session wrapper
 * to the stream's lifetime, so one close() releases all of them. Each release runs even when an
 * earlier one failed. The failures are folded into one throwable that close() rethrows, and an
 * Error ranks above any exception.
 */
package com.company.product.services.deploy.smb.session;

import com.company.product.services.core.annotations.N;
import com.company.product.services.i18n.LangRemoteDeploy;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmbOutputStream extends BufferedOutputStream {

    private static final String CLOSE_FAILED_KEY = "service.deploy.smb.stream.close.failed";
    private static final String RELEASE_FAILED_KEY = "service.deploy.smb.stream.release.failed";
    private static final Logger logger = LoggerFactory.getLogger("System.err");

    /**
     * Appears only in the message of the IOException thrown by close() and of the logged release
     * failures.
     */
    private final String uncPath;
    private final AutoCloseable smbFile;
    private final AutoCloseable diskShare;
    private final AutoCloseable smbSessionWrapper;
    /**
     * Read and written only inside the synchronized close(), so a second close returns at once.
     */
    private boolean closed;

    public SmbOutputStream(OutputStream out,
                           File smbFile,
                           DiskShare diskShare,
                           SmbSessionWrapper smbSessionWrapper) {
        // Ordine di rilascio in close(): buffer, file, diskShare, smbSessionWrapper.
        this(out, smbFile.getUncPath(), smbFile, diskShare, smbSessionWrapper);
    }

    /**
     * Takes the resources as plain AutoCloseables; the public constructor passes the file's UNC
     * path and its three handles here.
     */
    SmbOutputStream(OutputStream out,
                    String uncPath,
                    AutoCloseable smbFile,
                    AutoCloseable diskShare,
                    AutoCloseable smbSessionWrapper) {
        super(out);
        this.uncPath = uncPath;
        this.smbFile = smbFile;
        this.diskShare = diskShare;
        this.smbSessionWrapper = smbSessionWrapper;
    }

    @Override
    public synchronized void close() throws IOException {
        if (closed) {
            return;
        }

        // Set before any release so that a later call returns at once, even when this call throws.
        closed = true;
        Throwable failure = null;

        try {
            super.close();
        } catch (Throwable t) { // NOSONAR - deve preservare anche gli Error e proseguire con il rilascio dell'handle
            failure = merge(null, t);
        }

        try {
            smbFile.close();
        } catch (Throwable t) {
            failure = merge(failure, t);
        }

        // closeTeardown logs a share or session failure. It changes the outcome only when it is an
        // Error or when there is already a failure to attach it to.
        failure = this.closeTeardown(diskShare, failure);
        failure = this.closeTeardown(smbSessionWrapper, failure);

        if (failure == null) {
            return;
        }

        if (failure instanceof Error) {
            throw (Error) failure;
        }

        throw new IOException(LangRemoteDeploy.get(CLOSE_FAILED_KEY, this.uncPath), failure);
    }

    /**
     * Keeps one primary failure. An Error replaces an earlier non-Error and takes it as
     * suppressed; otherwise the earlier failure wins. For example, an IOException from the buffer
     * followed by an OutOfMemoryError from the file yields the Error with the IOException
     * suppressed.
     */
    private static Throwable merge(@N Throwable previous, Throwable next) {
        if (previous == null || previous == next) {
            return next;
        }

        if (next instanceof Error && !(previous instanceof Error)) {
            next.addSuppressed(previous);
            return next;
        }

        previous.addSuppressed(next);
        return previous;
    }

    private Throwable closeTeardown(AutoCloseable closeable,
                                    @N Throwable failure) {
        try {
            closeable.close();
            return failure;
        } catch (Throwable t) { // NOSONAR - deve preservare anche gli Error e continuare con altri rilasci
            logger.warn(LangRemoteDeploy.get(RELEASE_FAILED_KEY, this.uncPath), t);

            if (t instanceof Error) {
                return merge(failure, t);
            }

            // A non-Error with no earlier failure is dropped after logging, so close() then
            // returns normally. The identity check stops a throwable from suppressing itself.
            if (failure != null && failure != t) {
                failure.addSuppressed(t);
            }

            return failure;
        }
    }

}
