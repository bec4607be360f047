/*
 * Runs file and folder operations on remote Windows hosts over SMB2 through the smbj library.
 * Nearly every public method follows one pattern: build a SmbSessionWrapper from the request's
 * HostInfo, connect a DiskShare, convert the caller's SMB1-style path with SmbUtils, do one
 * operation, and let try-with-resources close the share and the session. Any Throwable is rethrown
 * as SmbDeploymentServiceException. createFile is the exception: it hands the open file, share and
 * session to the returned SmbOutputStream. The download variants other than downloadFile funnel
 * through downloadFileByHandler, and write-mode opens share the constants below.
 */
package com.company.product.services.deploy.smb.services;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.smb.call.request.CheckConnectionRequest;
import com.company.product.services.deploy.smb.call.request.CheckFileRequest;
import com.company.product.services.deploy.smb.call.request.CheckFolderRequest;
import com.company.product.services.deploy.smb.call.request.CreateFileRequest;
import com.company.product.services.deploy.smb.call.request.CreateFolderRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFileRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFolderRequest;
import com.company.product.services.deploy.smb.call.request.DownloadFileRequest;
import com.company.product.services.deploy.smb.call.request.FindLockedFilesRequest;
import com.company.product.services.deploy.smb.call.request.GetFreeSpaceRequest;
import com.company.product.services.deploy.smb.call.request.UploadFileRequest;
import com.company.product.services.deploy.smb.call.response.CheckConnectionResponse;
import com.company.product.services.deploy.smb.exception.SmbAuthenticationException;
import com.company.product.services.deploy.smb.exception.SmbNotSupportedException;
import com.company.product.services.deploy.smb.exception.SmbTimeoutException;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.session.SmbOutputStream;
import com.company.product.services.deploy.smb.session.SmbSessionWrapper;
import com.company.product.services.deploy.smb.session.SmbUtils;
import com.company.product.services.i18n.LangRemoteDeploy;
import com.company.product.utils.StreamUtils;
import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mserref.NtStatus;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmbDeploymentServiceImpl implements SmbDeploymentService {
    private static final Logger logger = LoggerFactory.getLogger("System.err");
    /**
     * Entry count that checkEmptyFolder treats as an empty folder: the listing of an empty folder
     * is expected to hold just these two entries.
     */
    private static final int SYSTEM_FOLDER_COUNT = 2;
    private static final String DOLLAR_SIGN = "$";
    /**
     * Built as "C$". Any path containing it uses the no-argument connectDiskShare(); other paths
     * name the drive letter just before their first "$".
     */
    private static final String DEFAULT_SMB_DRIVE_LETTER="C"+DOLLAR_SIGN;
    /**
     * Write-mode access requested by createSmbFile and isSmbFileLocked. Requesting write access is
     * what makes another process's open handle show up as a sharing violation.
     */
    private static final EnumSet<AccessMask> WRITE_ACCESS_MASK = EnumSet.of(
            AccessMask.FILE_READ_DATA
            , AccessMask.FILE_WRITE_DATA
            , AccessMask.FILE_APPEND_DATA
            , AccessMask.FILE_WRITE_EA
            , AccessMask.FILE_READ_ATTRIBUTES
            , AccessMask.FILE_WRITE_ATTRIBUTES
            , AccessMask.SYNCHRONIZE
            , AccessMask.READ_CONTROL
            , AccessMask.DELETE
            , AccessMask.GENERIC_WRITE
    );
    /**
     * Other clients may keep reading or writing while this handle is open, but not deleting.
     */
    private static final EnumSet<SMB2ShareAccess> WRITE_SHARE_ACCESS = EnumSet.of(
            SMB2ShareAccess.FILE_SHARE_READ
            , SMB2ShareAccess.FILE_SHARE_WRITE
    );
    /**
     * Makes the open fail if the path names a directory rather than a file.
     */
    private static final EnumSet<SMB2CreateOptions> WRITE_CREATE_OPTIONS = EnumSet.of(
            SMB2CreateOptions.FILE_NON_DIRECTORY_FILE
    );

    /**
     * Tries the hosts in order and returns on the first one whose share connects. An auth failure,
     * or a cause with STATUS_ACCESS_DENIED, ends the search at once for that host. Other failures
     * only record a reason, which later hosts may overwrite, so the final answer reflects the most
     * recent classified failure.
     */
    @Override
    public CheckConnectionResponse checkConnection(CheckConnectionRequest request) {
        CheckConnectionResponse.REASON lastReason = null;
        for (String host : request.getHosts()) {
            // The trimmed host is used for connecting, but the untrimmed string is what goes back
            // in the response.
            HostInfo hostInfo = new HostInfo(host.trim(), request.getUsername(), request.getPassword(), request.getTransporterHostProxyInfoDto(), HostInfo.OS_TYPE.UNKNOWN);
            try (SmbSessionWrapper smbSessionWrapper = SmbSessionWrapper.create(hostInfo)) {
                DiskShare diskShare = smbSessionWrapper.connectDiskShare();
                // Only proves the share connects. The session itself is closed by the
                // try-with-resources.
                diskShare.close();
                return new CheckConnectionResponse(host);
            } catch (Throwable t) {
                logger.warn(LangRemoteDeploy.get("service.deploy.smb.check.connection.failed", host), t);
                // The auth exception may arrive directly or wrapped one level deep, so both are
                // checked.
                if (t instanceof SmbAuthenticationException || t.getCause() instanceof SmbAuthenticationException) {
                    return new CheckConnectionResponse(host, CheckConnectionResponse.REASON.INVALID_CREDENTIAL);
                } else {
                    if (t.getCause() instanceof SMBApiException) {
                        NtStatus status = ((SMBApiException) t.getCause()).getStatus();
                        if (status == NtStatus.STATUS_ACCESS_DENIED) {
                            return new CheckConnectionResponse(host, CheckConnectionResponse.REASON.ACCESS_DENIED);
                        }
                    }
                    // Checks run from weakest to strongest: any SMB API cause gives
                    // SHARES_DISABLED, and a timeout or an unsupported-dialect error on the same
                    // throwable overrides it.
                    if (t.getCause() instanceof SMBApiException) {
                        lastReason = CheckConnectionResponse.REASON.SHARES_DISABLED;
                    }
                    if (t instanceof SmbTimeoutException) {
                        lastReason = CheckConnectionResponse.REASON.CONNECTION_TIMEOUT;
                    }
                    if (t instanceof SmbNotSupportedException) {
                        lastReason = CheckConnectionResponse.REASON.SMB2REQUIRED;
                    }
                }
            }
        }
        // Reached when no host succeeded. An empty host list, or failures that never set a reason,
        // yield INVALID_OS_CONFIGURATION.
        return new CheckConnectionResponse(lastReason == null ? CheckConnectionResponse.REASON.INVALID_OS_CONFIGURATION : lastReason);
    }

    @Override
    public boolean checkFile(CheckFileRequest request) throws SmbDeploymentServiceException {
        try (SmbSessionWrapper smbSessionWrapper = SmbSessionWrapper.create(request.getHostInfo())) {
            String smbPath = SmbUtils.convertSmb1PathToSmb2Path(request.getPath());
            // A path naming only the share is reported as existing without connecting to any
            // share.
            if(SmbUtils.onlyHasShareName(smbPath)){
                return true;
            }
            try (DiskShare diskShare = smbSessionWrapper.connectDiskShare()) {
                return diskShare.fileExists(SmbUtils.convertSmb1PathToSmb2Path(request.getPath()));
            }
        } catch (Throwable t) {
            throw new SmbDeploymentServiceException(t);
        }
    }

    @Override
    public boolean checkFolder(CheckFolderRequest request) throws SmbDeploymentServiceException {
        try (SmbSessionWrapper smbSessionWrapper = SmbSessionWrapper.create(request.getHostInfo())) {
            String smbPath = SmbUtils.convertSmb1PathToSmb2Path(request.getPath());
            if(SmbUtils.onlyHasShareName(smbPath)){
                return true;
            }

            try (DiskShare diskShare = smbSessionWrapper.connectDiskShare()) {
                return diskShare.folderExists(SmbUtils.convertSmb1PathToSmb2Path(request.getPath()));
            }
        } catch (Throwable t) {
            throw new SmbDeploymentServiceException(t);
        }
    }

    /**
     * Reads the free-space figure from the share information of the default share.
     */
    @Override
    public long getFreeSpace(GetFreeSpaceRequest request) throws SmbDeploymentServiceException {
        try (SmbSessionWrapper smbSessionWrapper = SmbSessionWrapper.create(request.getHostInfo())) {
            try (DiskShare diskShare = smbSessionWrapper.connectDiskShare()) {
                return diskShare.getShareInformation().getFreeSpace();
            }
        } catch (Throwable t) {
            throw new SmbDeploymentServiceException(t);
        }
    }

    @Override
    public Set<String> findLockedFiles(FindLockedFilesRequest request) throws SmbDeploymentServiceException {
        // LinkedHashSet keeps the request's order and collapses duplicate paths. Null or empty
        // input returns this empty set without opening a session.
        Set<String> locked = new LinkedHashSet<>();
        if (request.getPaths() == null || request.getPaths().isEmpty()) {
            return locked;
        }
        try (SmbSessionWrapper smbSessionWrapper = SmbSessionWrapper.create(request.getHostInfo())) {
            DiskShare diskShare = smbSessionWrapper.connectDiskShare();
            for (String path : request.getPaths()) {
                if (isSmbFileLocked(path, diskShare)) {
                    locked.add(path);
                }
            }
        } catch (SmbDeploymentServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new SmbDeploymentServiceException(t);
        }
        return locked;
    }

    /**
     * On success the caller owns the returned stream, and closing it releases the file, share and
     * session.
     */
    @Override
    public OutputStream createFile(CreateFileRequest request) throws SmbDeploymentServiceException {
        SmbSessionWrapper smbSessionWrapper = null;
        try {
            smbSessionWrapper = SmbSessionWrapper.create(request.getHostInfo());
            DiskShare diskShare = smbSessionWrapper.connectDiskShare();
            File smbFile = createSmbFile(request.getPath(), diskShare);//不close，当关闭流的时候响应关闭
            return new SmbOutputStream(smbFile.getOutputStream(), smbFile, diskShare, smbSessionWrapper);
        } catch (Throwable t) {
            // On failure nothing has been handed over yet, so the session is closed here before
            // the exception is rethrown.
            if (smbSessionWrapper != null) {
                smbSessionWrapper.close();
            }
            throw new SmbDeploymentServiceException(t);
        }
    }

    @Override
    public SmbDeploymentSession openSession(HostInfo hostInfo) throws SmbDeploymentServiceException {
        return SmbDeploymentSessionImpl.open(hostInfo);
    }

    /**
     * FILE_OVERWRITE_IF either creates the file or truncates an existing one. Closing the stream
     * straight away therefore leaves a zero-length file.
     */
    @Override
    public void createEmptyFile(CreateFileRequest request) throws SmbDeploymentServiceException {
        try (SmbSessionWrapper smbSessionWrapper = SmbSessionWrapper.create(request.getHostInfo())) {
            String smb1Path = request.getPath();
            DiskShare diskShare;
            if(smb1Path.contains(DEFAULT_SMB_DRIVE_LETTER)) {
                diskShare = smbSessionWrapper.connectDiskShare();
            }else{
                // For "\\host\D$\dir\a.txt" the first "$" follows the "D", so the share for drive
                // "D" is used. A path without "$" gives index -1, substring(-2, -1) throws, and
                // the error arrives wrapped.
                int dollarSignIndex = smb1Path.indexOf(DOLLAR_SIGN);
                String driveLetter = smb1Path.substring(dollarSignIndex - 1, dollarSignIndex);
                diskShare = smbSessionWrapper.connectDiskShare(driveLetter);
            }
            try {
                File smbFile = createSmbFile(request.getPath(), diskShare);
                OutputStream outputStream = new SmbOutputStream(smbFile.getOutputStream(), smbFile, diskShare, smbSessionWrapper);
                outputStream.close();
            }finally {
                diskShare.close();
            }
        } catch (Throwable t) {
            throw new SmbDeploymentServiceException(t);
        }
    }

    /**
     * Paths that don't exist are skipped. Processing stops at the first failure, and deletions
     * already done remain.
     */
    @Override
    public void deleteFile(DeleteFileRequest request) throws SmbDeploymentServiceException {
        try (SmbSessionWrapper smbSessionWrapper = SmbSessionWrapper.create(request.getHostInfo())) {
            try (DiskShare diskShare = smbSessionWrapper.connectDiskShare()) {
                for (String path : request.getPaths()) {
                    path = SmbUtils.convertSmb1PathToSmb2Path(path);

                    if (diskShare.fileExists(path)) {
                        diskShare.rm(path);
                    }
                }
            }
        } catch (Throwable t) {
            throw new SmbDeploymentServiceException(t);
        }
    }

    @Override
    public void uploadFile(UploadFileRequest request) throws SmbDeploymentServiceException {
        try (SmbSessionWrapper smbSessionWrapper = SmbSessionWrapper.create(request.getHostInfo())) {
            try (DiskShare diskShare = smbSessionWrapper.connectDiskShare()) {
                EnumSet<AccessMask> accessMask = EnumSet.of(AccessMask.FILE_READ_DATA, AccessMask.FILE_WRITE_DATA, AccessMask.FILE_APPEND_DATA, AccessMask.FILE_WRITE_EA, AccessMask.FILE_READ_ATTRIBUTES, AccessMask.FILE_WRITE_ATTRIBUTES, AccessMask.SYNCHRONIZE, AccessMask.READ_CONTROL, AccessMask.DELETE, AccessMask.GENERIC_WRITE);
                // FILE_OVERWRITE_IF replaces any existing content. The source stream is a resource
                // of this try, so the caller's InputStream is closed here after copying.
                try (File smbFile = diskShare.openFile(SmbUtils.convertSmb1PathToSmb2Path(request.getPath()), accessMask, EnumSet.of(FileAttributes.FILE_ATTRIBUTE_ARCHIVE), EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ, SMB2ShareAccess.FILE_SHARE_WRITE),
                        SMB2CreateDisposition.FILE_OVERWRITE_IF,
                        EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE));
                     OutputStream outputStream = smbFile.getOutputStream();
                     InputStream inputStream = toStream(request)) {
                    // The stop listener is passed to the copy, so a stop can leave a partly
                    // written file behind.
                    StreamUtils.copyStream(inputStream, outputStream, request.getStopListener());
                }
            }
        } catch (Throwable t) {
            throw new SmbDeploymentServiceException(t);
        }
    }

    /**
     * Falls back to the request's string contents as UTF-8. For example, "ab" becomes a 2-byte
     * stream.
     */
    private InputStream toStream(UploadFileRequest request) {
        return request.getInputStream() == null ? new ByteArrayInputStream(request.getContents().getBytes(StandardCharsets.UTF_8)) : request.getInputStream();
    }

    /**
     * Returns each file's text at the same index as its path. FILE_OPEN makes a missing file fail
     * the whole call, so no partial array is returned.
     */
    @Override
    public String[] downloadFile(DownloadFileRequest request) throws SmbDeploymentServiceException {
        StopListener stopListener = request.getStopListener();

        try (SmbSessionWrapper smbSessionWrapper = SmbSessionWrapper.create(request.getHostInfo())) {
            try (DiskShare diskShare = smbSessionWrapper.connectDiskShare()) {
                final EnumSet<AccessMask> accessMask = EnumSet.of(AccessMask.FILE_READ_DATA, AccessMask.FILE_READ_EA, AccessMask.FILE_READ_ATTRIBUTES, AccessMask.READ_CONTROL, AccessMask.SYNCHRONIZE);

                String[] result = new String[request.getPaths().length];
                String[] paths = request.getPaths();

                // Stop checks throw inside the outer try, so they reach the caller wrapped again
                // by the catch below.
                if (stopListener != null && stopListener.isStopped())
                    throw new SmbDeploymentServiceException("stopped");
                for (int i = 0; i < paths.length; i++) {
                    String path = paths[i];
                    path = SmbUtils.convertSmb1PathToSmb2Path(path);

                    try (File smbFile = diskShare.openFile(path, accessMask, EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL), EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ, SMB2ShareAccess.FILE_SHARE_WRITE),
                            SMB2CreateDisposition.FILE_OPEN,
                            EnumSet.of(SMB2CreateOptions.FILE_OPEN_NO_RECALL,SMB2CreateOptions.FILE_NON_DIRECTORY_FILE));
                         InputStream inputStream = smbFile.getInputStream();
                         BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                    ) {
                        StringBuilder buffer = new StringBuilder();
                        String line = reader.readLine();
                        if (stopListener != null && stopListener.isStopped())
                            throw new SmbDeploymentServiceException("stopped");
                        // Each line is re-terminated with "\n". "a\r\nb" therefore becomes
                        // "a\nb\n", and an empty file becomes "".
                        while (line != null) {
                            buffer.append(line).append("\n");
                            line = reader.readLine();
                        }
                        result[i] = buffer.toString();
                    }
                }
                return result;
            }
        } catch (Throwable t) {
            throw new SmbDeploymentServiceException(t);
        }
    }

    /**
     * The handler runs while the file is still open and must consume the stream before returning.
     * Its result is returned after the file, share and session are closed.
     */
    @Override
    public <T> T downloadFileByHandler(DownloadFileRequest request, Function<InputStream, T> fileDownloadHandler) throws SmbDeploymentServiceException {
        // Checked before any connection is made.
        if (request.getPaths().length != 1)
            throw new SmbDeploymentServiceException(LangRemoteDeploy.get("service.smb.deploy.one.path"));
        StopListener stopListener = request.getStopListener();
        try (SmbSessionWrapper smbSessionWrapper = SmbSessionWrapper.create(request.getHostInfo())) {
            try (DiskShare diskShare = smbSessionWrapper.connectDiskShare()) {
                final EnumSet<AccessMask> accessMask = EnumSet.of(AccessMask.FILE_READ_DATA, AccessMask.FILE_READ_EA, AccessMask.FILE_READ_ATTRIBUTES, AccessMask.READ_CONTROL, AccessMask.SYNCHRONIZE);
                if (stopListener != null && stopListener.isStopped())
                    throw new SmbDeploymentServiceException("stopped");
                try (File smbFile = diskShare.openFile(SmbUtils.convertSmb1PathToSmb2Path(request.getPaths()[0]), accessMask, EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL), EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ, SMB2ShareAccess.FILE_SHARE_WRITE),
                        SMB2CreateDisposition.FILE_OPEN,
                        EnumSet.of(SMB2CreateOptions.FILE_OPEN_NO_RECALL,SMB2CreateOptions.FILE_NON_DIRECTORY_FILE));
                     InputStream inputStream = smbFile.getInputStream();
                ) {
                    if (stopListener != null && stopListener.isStopped())
                        throw new SmbDeploymentServiceException("stopped");
                    // A RuntimeException from the handler is caught below and rethrown as
                    // SmbDeploymentServiceException.
                    return fileDownloadHandler.apply(inputStream);
                }
            }
        } catch (Throwable t) {
            throw new SmbDeploymentServiceException(t);
        }
    }

    @Override
    public byte[] downloadFileAsByteArray(DownloadFileRequest request) throws SmbDeploymentServiceException {
        return downloadFileByHandler(request, this::convertToByteArray);
    }

    /**
     * Wraps IOException unchecked so the method fits Function. The outer catch in
     * downloadFileByHandler turns it back into a service exception.
     */
    private byte[] convertToByteArray(InputStream inputStream) {
        try {
            return IOUtils.toByteArray(inputStream);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the int produced by StreamUtils.copyStream. The caller's OutputStream is not closed
     * here.
     */
    @Override
    public int downloadFileToOutputStream(DownloadFileRequest request, OutputStream outputStream) throws SmbDeploymentServiceException {
        return downloadFileByHandler(request,inputStream -> writeToOutputStream(inputStream, outputStream, request.getStopListener()));
    }

    private int writeToOutputStream(InputStream inputStream,OutputStream outputStream,StopListener stopListener) {
        try {
            return StreamUtils.copyStream(inputStream, outputStream,stopListener);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void createFolder(CreateFolderRequest request) throws SmbDeploymentServiceException {
        try (SmbSessionWrapper smbSessionWrapper = SmbSessionWrapper.create(request.getHostInfo())) {
            String smb1Path = request.getPath();
            DiskShare diskShare;
            if(smb1Path.contains(DEFAULT_SMB_DRIVE_LETTER)) {
                diskShare = smbSessionWrapper.connectDiskShare();
            }else{
                int dollarSignIndex = smb1Path.indexOf(DOLLAR_SIGN);
                String driveLetter = smb1Path.substring(dollarSignIndex - 1, dollarSignIndex);
                diskShare = smbSessionWrapper.connectDiskShare(driveLetter);
            }
            try {
                String path = SmbUtils.convertSmb1PathToSmb2Path(request.getPath());
                // Existence is checked first, so an already existing folder is not an error.
                if(!diskShare.folderExists(path)) {
                    diskShare.mkdir(path);
                }
            }finally {
                diskShare.close();
            }
        } catch (Throwable t) {
            throw new SmbDeploymentServiceException(t);
        }
    }

    @Override
    public void deleteFolder(DeleteFolderRequest request) throws SmbDeploymentServiceException {
        try (SmbSessionWrapper smbSessionWrapper = SmbSessionWrapper.create(request.getHostInfo())) {
            String smb1Path = request.getPath();
            DiskShare diskShare;
            if(smb1Path.contains(DEFAULT_SMB_DRIVE_LETTER)) {
                diskShare = smbSessionWrapper.connectDiskShare();
            }else{
                int dollarSignIndex = smb1Path.indexOf(DOLLAR_SIGN);
                String driveLetter = smb1Path.substring(dollarSignIndex - 1, dollarSignIndex);
                diskShare = smbSessionWrapper.connectDiskShare(driveLetter);
            }
            try {
                String path = SmbUtils.convertSmb1PathToSmb2Path(request.getPath());
                if(diskShare.folderExists(path)) {
                    // The second argument asks for recursive removal, so the folder's contents are
                    // deleted with it.
                    diskShare.rmdir(path, true);
                }
            }finally {
                diskShare.close();
            }
        } catch (Throwable t) {
            throw new SmbDeploymentServiceException(t);
        }
    }

    @Override
    public boolean checkEmptyFolder(CheckFolderRequest request) throws SmbDeploymentServiceException {
        try (SmbSessionWrapper smbSessionWrapper = SmbSessionWrapper.create(request.getHostInfo())) {
            try (DiskShare diskShare = smbSessionWrapper.connectDiskShare()) {
                String path = SmbUtils.convertSmb1PathToSmb2Path(request.getPath());

                // A missing folder gives false. An existing one counts as empty only when its
                // listing has exactly SYSTEM_FOLDER_COUNT entries.
                return diskShare.folderExists(path)&&diskShare.list(path).size()==SYSTEM_FOLDER_COUNT;
            }
        } catch (Throwable t) {
            throw new SmbDeploymentServiceException(t);
        }
    }

    // ============= internal utility functions ====================

    static File createSmbFile(String path, DiskShare diskShare) {
        String targetPath = SmbUtils.convertSmb1PathToSmb2Path(path);
        return diskShare.openFile(targetPath, WRITE_ACCESS_MASK
                , EnumSet.of(FileAttributes.FILE_ATTRIBUTE_ARCHIVE)
                , WRITE_SHARE_ACCESS
                , SMB2CreateDisposition.FILE_OVERWRITE_IF
                , WRITE_CREATE_OPTIONS
        );
    }

    /**
     * Probes for a lock by opening the file for writing with FILE_OPEN and closing it again at
     * once. A sharing violation means another handle blocks the open, so the file counts as
     * locked. A missing file or parent path counts as not locked, and any other error propagates.
     */
    private boolean isSmbFileLocked(String path, DiskShare diskShare) throws SmbDeploymentServiceException {
        String targetPath = SmbUtils.convertSmb1PathToSmb2Path(path);
        try (File file = diskShare.openFile(targetPath, WRITE_ACCESS_MASK, EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL)
                , WRITE_SHARE_ACCESS
                , SMB2CreateDisposition.FILE_OPEN, WRITE_CREATE_OPTIONS)) {
            return false;
        } catch (Throwable t) {
            if (SmbUtils.isSharingViolationException(t)) {
                return true;
            } else if (isStatus(t, NtStatus.STATUS_OBJECT_NAME_NOT_FOUND) || isStatus(t, NtStatus.STATUS_OBJECT_PATH_NOT_FOUND)) {
                return false;
            }
            throw new SmbDeploymentServiceException(t);
        }
    }

    private static boolean isStatus(Throwable t, NtStatus status) {
        // Compares numeric status codes, so only SMBApiException instances can match.
        return t instanceof SMBApiException && ((SMBApiException) t).getStatusCode() == status.getValue();
    }
}
