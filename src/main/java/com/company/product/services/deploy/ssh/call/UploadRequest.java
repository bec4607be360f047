/*
 * Parameter object for uploading a local file: connection, source file, target path, optional
 * buffer size and optional progress listener, filled through setters that return this for
 * chaining.
 */
package com.company.product.services.deploy.ssh.call;

import ch.ethz.ssh2.Connection;

import com.company.product.services.core.progress.ProgressListener;

import java.io.File;

public class UploadRequest {

  private Connection connection;
  private File sourceFile;
  private String uploadPath;

  /**
   * Boxed so null can mean no buffer size was chosen; setBufferSize takes an int, so once set it
   * cannot be cleared back to null.
   */
  private Integer bufferSize;
  private ProgressListener progressListener;

  public Connection getConnection() {
    return connection;
  }

  public UploadRequest setConnection(Connection connection) {
    this.connection = connection;
    return this;
  }

  public File getSourceFile() {
    return sourceFile;
  }

  public UploadRequest setSourceFile(File sourceFile) {
    this.sourceFile = sourceFile;
    return this;
  }

  public String getUploadPath() {
    return uploadPath;
  }

  public UploadRequest setUploadPath(String uploadPath) {
    this.uploadPath = uploadPath;
    return this;
  }

  public ProgressListener getProgressListener() {
    return progressListener;
  }

  public UploadRequest setProgressListener(ProgressListener progressListener) {
    this.progressListener = progressListener;
    return this;
  }

  public Integer getBufferSize() {
    return bufferSize;
  }

  public UploadRequest setBufferSize(int bufferSize) {
    this.bufferSize = bufferSize;
    return this;
  }
}
