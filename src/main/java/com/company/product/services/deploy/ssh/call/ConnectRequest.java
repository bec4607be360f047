/*
 * Holds the parameters of the connect calls: the SSH connection details and an optional
 * StopListener, which the one-argument constructor leaves null. Fields are set only through the
 * constructors; the class has getters but no setters.
 */
package com.company.product.services.deploy.ssh.call;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;

public class ConnectRequest {

  private SshConnectionInfo connectionInfo;
  private StopListener stopListener;

  public ConnectRequest(SshConnectionInfo connectionInfo) {
    this.connectionInfo = connectionInfo;
  }

  public ConnectRequest(SshConnectionInfo connectionInfo, StopListener stopListener) {
    this.connectionInfo = connectionInfo;
    this.stopListener = stopListener;
  }

  public StopListener getStopListener() {
    return stopListener;
  }

  public SshConnectionInfo getConnectionInfo() {
    return connectionInfo;
  }
}
