package com.company.product.services.deploy.smb.services;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.session.SmbSessionWrapper;
import com.company.product.services.deploy.smb.session.SmbUtils;
import com.company.product.utils.StreamUtils;
import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One SMB session, opened by open() and kept until close(), so a series of folder and file calls
 * pays for a single connection and logon. Paths are smb URLs as for SmbDeploymentServiceImpl: a
 * path containing "C$" goes to the C$ share, any other to the share of the drive letter just
 * before its first "$"; each share is connected once, on first use. Calls are serialised.
 */
public class SmbDeploymentSessionImpl implements SmbDeploymentSession {
    private static final Logger logger = LoggerFactory.getLogger("System.err");

    private static final String DOLLAR_SIGN = "$";
    private static final String DEFAULT_SMB_DRIVE_LETTER = "C" + DOLLAR_SIGN;
    /**
     * The rights, sharing and disposition SmbDeploymentServiceImpl.uploadFile uses.
     */
    private static final EnumSet<AccessMask> WRITE_ACCESS_MASK = EnumSet.of(AccessMask.FILE_READ_DATA,
            AccessMask.FILE_WRITE_DATA, AccessMask.FILE_APPEND_DATA, AccessMask.FILE_WRITE_EA,
            AccessMask.FILE_READ_ATTRIBUTES, AccessMask.FILE_WRITE_ATTRIBUTES, AccessMask.SYNCHRONIZE,
            AccessMask.READ_CONTROL, AccessMask.DELETE, AccessMask.GENERIC_WRITE);

    private final HostInfo hostInfo;
    private final SmbSessionWrapper smbSessionWrapper;
    /**
     * Keyed by share name ("C$", "D$", ...).
     */
    private final Map<String, DiskShare> diskShares = new LinkedHashMap<>();
    private boolean closed;

    private SmbDeploymentSessionImpl(HostInfo hostInfo, SmbSessionWrapper smbSessionWrapper) {
        this.hostInfo = hostInfo;
        this.smbSessionWrapper = smbSessionWrapper;
    }

    /**
     * Connects, logs on and connects the C$ share, so a host that refuses any of these fails here
     * rather than on the first call.
     */
    public static SmbDeploymentSession open(HostInfo hostInfo) throws SmbDeploymentServiceException {
        SmbSessionWrapper smbSessionWrapper;
        try {
            smbSessionWrapper = SmbSessionWrapper.create(hostInfo);
        } catch (Throwable t) {
            throw new SmbDeploymentServiceException(t);
        }
        SmbDeploymentSessionImpl session = new SmbDeploymentSessionImpl(hostInfo, smbSessionWrapper);
        try {
            session.diskShareFor(DEFAULT_SMB_DRIVE_LETTER);
        } catch (Throwable t) {
            session.close();
            throw new SmbDeploymentServiceException(t);
        }
        return session;
    }

    /**
     * Creates the last level of the path; its parent must exist. An existing folder is left as
     * it is.
     */
    @Override
    public synchronized void createFolder(String path) throws SmbDeploymentServiceException {
        assertOpen();
        try {
            DiskShare diskShare = diskShareFor(path);
            String smb2Path = SmbUtils.convertSmb1PathToSmb2Path(path);
            if (!diskShare.folderExists(smb2Path)) {
                diskShare.mkdir(smb2Path);
            }
        } catch (Throwable t) {
            throw new SmbDeploymentServiceException(t);
        }
    }

    /**
     * Creates or overwrites the file with the stream's contents and closes the stream. A stop
     * reported by stopListener before the copy ends fails the call, leaving a partial file.
     */
    @Override
    public synchronized void uploadFile(String path, InputStream inputStream, @N StopListener stopListener)
            throws SmbDeploymentServiceException {
        assertOpen();
        try {
            DiskShare diskShare = diskShareFor(path);
            try (InputStream in = inputStream;
                 File smbFile = diskShare.openFile(SmbUtils.convertSmb1PathToSmb2Path(path), WRITE_ACCESS_MASK,
                         EnumSet.of(FileAttributes.FILE_ATTRIBUTE_ARCHIVE),
                         EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ, SMB2ShareAccess.FILE_SHARE_WRITE),
                         SMB2CreateDisposition.FILE_OVERWRITE_IF,
                         EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE));
                 OutputStream out = smbFile.getOutputStream()) {
                StreamUtils.copyStream(in, out, stopListener);
            }
        } catch (Throwable t) {
            throw new SmbDeploymentServiceException(t);
        }
    }

    /**
     * Closes the shares and the session; later calls fail. Failures are logged, and a second
     * close does nothing.
     */
    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        for (Map.Entry<String, DiskShare> entry : diskShares.entrySet()) {
            try {
                entry.getValue().close();
            } catch (Throwable t) {
                logger.warn("Cannot close share " + entry.getKey() + " on " + hostInfo.getHost(), t);
            }
        }
        diskShares.clear();
        smbSessionWrapper.close();
    }

    private void assertOpen() throws SmbDeploymentServiceException {
        if (closed) {
            throw new SmbDeploymentServiceException("SMB session to " + hostInfo.getHost() + " is closed");
        }
    }

    /**
     * With no "$" in the path, substring throws, which the callers report as
     * SmbDeploymentServiceException.
     */
    private DiskShare diskShareFor(String path) throws Exception {
        String shareName;
        if (path.contains(DEFAULT_SMB_DRIVE_LETTER)) {
            shareName = DEFAULT_SMB_DRIVE_LETTER;
        } else {
            int dollarSignIndex = path.indexOf(DOLLAR_SIGN);
            shareName = path.substring(dollarSignIndex - 1, dollarSignIndex) + DOLLAR_SIGN;
        }
        DiskShare diskShare = diskShares.get(shareName);
        if (diskShare == null || !diskShare.isConnected()) {
            diskShare = DEFAULT_SMB_DRIVE_LETTER.equals(shareName) ? smbSessionWrapper.connectDiskShare()
                    : smbSessionWrapper.connectDiskShare(shareName.substring(0, 1));
            diskShares.put(shareName, diskShare);
        }
        return diskShare;
    }
}
