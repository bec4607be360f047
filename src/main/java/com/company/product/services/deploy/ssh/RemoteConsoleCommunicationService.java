/*
 * Declares the operations a remote console backend offers: opening an SSH connection, checking SSH
 * availability, preparing ExecuteRequest.Builder settings for a host, running commands and moving
 * files in both directions. ExecuteRequest and the upload requests carry a ch.ethz.ssh2
 * Connection, so commands and transfers run over a connection opened earlier. Two default methods
 * give implementations a hook to remember detected shell settings per host; without an override
 * nothing is remembered.
 */
package com.company.product.services.deploy.ssh;

import ch.ethz.ssh2.Connection;

import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.DownloadRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.call.UploadRequest;
import com.company.product.services.deploy.ssh.call.UploadStreamRequest;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.deploy.ssh.exception.AuthenticationMethodFailed;
import com.company.product.services.deploy.ssh.exception.InvalidCredentialsException;
import com.company.product.services.deploy.ssh.exception.SshCommunicationServiceException;
import com.company.product.services.deploy.ssh.exception.TimeoutException;

import java.io.IOException;
import java.io.OutputStream;

public interface RemoteConsoleCommunicationService {

  /**
   * Each checked exception marks a distinct failure, such as rejected credentials, an unusable
   * authentication method or a timeout, so callers can handle them separately.
   */
  Connection connectToSsh(ConnectRequest request) throws InterruptedException,
      InvalidCredentialsException, TimeoutException, SshCommunicationServiceException, AuthenticationMethodFailed;

  /**
   * Unlike connectToSsh, this declares no credential or authentication exceptions, only
   * interruption and timeout.
   */
  boolean isSshEnabled(ConnectRequest request) throws InterruptedException, TimeoutException;

  void configureBuilder(SshConnectionInfo connectionInfo, ExecuteRequest.Builder builder) throws IOException,
      InterruptedException;

  /**
   * The extra flag chooses whether credentials are used while configuring; the two-argument
   * overload leaves that choice to the implementation.
   */
  void configureBuilder(SshConnectionInfo connectionInfo, ExecuteRequest.Builder builder, boolean useCredentials)
      throws IOException, InterruptedException;

  /**
   * configureBuilder variant that may reuse previously detected shell settings.
   *
   * @return false in the default implementation, which always runs {@link #configureBuilder} and reuses nothing.
   */
  default boolean configureBuilderReusingDetection(SshConnectionInfo connectionInfo, ExecuteRequest.Builder builder)
      throws IOException, InterruptedException {
    configureBuilder(connectionInfo, builder);
    return false;
  }

  /**
   * Discard any remembered detection result for the host after a failed command. No-op by default.
   */
  default void forgetDetectionIfStale(SshConnectionInfo connectionInfo, ExecuteResponse response) {
    // no cache by default
  }

  void uploadFile(UploadRequest request) throws IOException;

  void uploadStream(UploadStreamRequest request) throws IOException;

  void downloadFile(DownloadRequest request) throws IOException;

  String downloadText(DownloadRequest request) throws IOException;

  ExecuteResponse execCmd(ExecuteRequest request) throws IOException, InterruptedException;

  /**
   * Writes the download into the caller's stream rather than a local file, and returns an int.
   */
  int downloadFileToOutputStream(DownloadRequest request, OutputStream outputStream) throws IOException;

  default boolean isPasswordExpiredDetected() {
    return false;
  }

}
