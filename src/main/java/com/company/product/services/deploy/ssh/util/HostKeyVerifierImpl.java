package com.company.product.services.deploy.ssh.util;

import ch.ethz.ssh2.ServerHostKeyVerifier;

/**
 * Accepts every server host key. The library keeps no store of known hosts, so a host is trusted
 * on its address and the login credentials alone.
 */
public class HostKeyVerifierImpl implements ServerHostKeyVerifier {

    @Override
    public boolean verifyServerHostKey(String hostname, int port, String serverHostKeyAlgorithm,
                                       byte[] serverHostKey) {
        return true;
    }
}
