package com.company.product;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.call.EndpointInfo;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The stand-in remote hosts that stubs/hosts.sh starts on this machine, as the tests reach them.
 */
public final class StandInHosts {
    public static final String HOST = "127.0.0.1";
    public static final int SSH_PORT = 2222;
    public static final int PROXY_PORT = 8888;
    public static final String PASSWORD = "Deploy-Pass1";
    /** Passwordless sudo; also logs in with the PEM key {@link #PRIVATE_KEY}. */
    public static final String SUDO_USER = "deployer";
    /** sudo asks for the password. */
    public static final String SUDO_PASSWORD_USER = "deploypw";
    /** The AIX stand-in: passwordless sudo, stubs/aix first in PATH. */
    public static final String AIX_USER = "aixuser";
    /** Samba user mapped to BUILTIN\Administrators, share C$. */
    public static final String SMB_USER = "smbadmin";
    public static final File HOSTS_DIR = new File(System.getenv().getOrDefault("HOSTS_DIR", "/tmp/product-hosts"));
    public static final File PRIVATE_KEY = new File(HOSTS_DIR, "id_rsa");
    /** The local folder behind the Samba share C$. */
    public static final File SMB_SHARE_DIR = new File(HOSTS_DIR, "samba/share");
    /** The local folder that the NFS server exports as /export. */
    public static final File NFS_EXPORT_DIR = new File(HOSTS_DIR, "export");

    public static final Logger LOG = LoggerFactory.getLogger("remote-deploy");
    public static final Logger LOG_DUMP = LoggerFactory.getLogger("remote-deploy-dump");

    private StandInHosts() {
    }

    public static EndpointInfo sshEndpoint(PackageDeploymentService.OS os, String user) {
        return new EndpointInfo()
                .setOs(os)
                .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.SSH)
                .setHostname(HOST)
                .setPort(SSH_PORT)
                .setCredentials(new UsernamePasswordCredentials(user, PASSWORD));
    }

    /** A caller's progress listener: keeps the last percentage, stops on request. */
    public static class Progress implements ProgressListener {
        public volatile int last = -1;
        public volatile boolean stopped;

        @Override
        public void report(int percent) {
            last = percent;
        }

        @Override
        public boolean isStopped() {
            return stopped;
        }
    }
}
