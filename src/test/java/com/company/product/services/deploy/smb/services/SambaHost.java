package com.company.product.services.deploy.smb.services;

import com.company.product.StandInHosts;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.share.DiskShare;

import java.io.File;
import java.util.EnumSet;

/**
 * The Samba stand-in of a Windows host (share C$) as the SMB and Windows tests reach it.
 */
public final class SambaHost {

    private SambaHost() {
    }

    public static HostInfo hostInfo() {
        return new HostInfo(StandInHosts.HOST, StandInHosts.SMB_USER, StandInHosts.PASSWORD, HostInfo.OS_TYPE.WINDOWS);
    }

    /** The smb:// URL of a path on C$, e.g. "Program Files/X/". */
    public static String smb(String path) {
        return "smb://" + StandInHosts.HOST + "/C$/" + path;
    }

    /** The same path in the local folder behind the share. */
    public static File local(String path) {
        return new File(StandInHosts.SMB_SHARE_DIR, path);
    }

    /**
     * Holds a file on C$ open from a second SMB client, sharing read and write but not delete,
     * as a running program holds its image; closing lets it go.
     */
    public static AutoCloseable holdOpen(String path) throws Exception {
        SMBClient client = new SMBClient();
        try {
            DiskShare share = (DiskShare) client.connect(StandInHosts.HOST)
                    .authenticate(new AuthenticationContext(StandInHosts.SMB_USER, StandInHosts.PASSWORD.toCharArray(), ""))
                    .connectShare("C$");
            share.openFile(path, EnumSet.of(AccessMask.GENERIC_READ), null,
                    EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ, SMB2ShareAccess.FILE_SHARE_WRITE), SMB2CreateDisposition.FILE_OPEN, null);
        } catch (Exception e) {
            client.close();
            throw e;
        }
        return client;
    }
}
