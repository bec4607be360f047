package com.company.product.services.deploy.ssh.call;

import ch.ethz.ssh2.Connection;

import com.company.product.services.core.progress.ProgressListener;

import java.io.File;

/**
 * Parameters for copying the remote file at remotePath over an existing connection. targetFile is
 * only used when downloading to a local file; progressListener may stay null.
 */
public class DownloadRequest {

  private Connection connection;
  private String remotePath;
  private File targetFile;
  private ProgressListener progressListener;

  public Connection getConnection() {
    return connection;
  }

  public DownloadRequest setConnection(Connection connection) {
    this.connection = connection;
    return this;
  }

  public String getRemotePath() {
    return remotePath;
  }

  public DownloadRequest setRemotePath(String remotePath) {
    this.remotePath = remotePath;
    return this;
  }

  public File getTargetFile() {
    return targetFile;
  }

  public DownloadRequest setTargetFile(File targetFile) {
    this.targetFile = targetFile;
    return this;
  }

  public ProgressListener getProgressListener() {
    return progressListener;
  }

  public DownloadRequest setProgressListener(ProgressListener progressListener) {
    this.progressListener = progressListener;
    return this;
  }
}
