/*
 * Parameter object for uploading from an InputStream rather than a file; because a stream carries
 * no name, the target file name is given separately from the upload path. Setters return this for
 * chaining.
 */
package com.company.product.services.deploy.ssh.call;

import ch.ethz.ssh2.Connection;

import java.io.InputStream;

public class UploadStreamRequest {

  private Connection connection;
  private InputStream stream;
  private String uploadPath;
  private String fileName;
  /**
   * Null until setBufferSize is called; the int setter cannot set it back to null.
   */
  private Integer bufferSize;

  public Connection getConnection() {
    return connection;
  }

  public UploadStreamRequest setConnection(Connection connection) {
    this.connection = connection;
    return this;
  }

  public InputStream getStream() {
    return stream;
  }

  public UploadStreamRequest setStream(InputStream stream) {
    this.stream = stream;
    return this;
  }

  public String getUploadPath() {
    return uploadPath;
  }

  public UploadStreamRequest setUploadPath(String uploadPath) {
    this.uploadPath = uploadPath;
    return this;
  }

  public String getFileName() {
    return fileName;
  }

  public UploadStreamRequest setFileName(String fileName) {
    this.fileName = fileName;
    return this;
  }

  public Integer getBufferSize() {
    return bufferSize;
  }

  public UploadStreamRequest setBufferSize(int bufferSize) {
    this.bufferSize = bufferSize;
    return this;
  }
}
