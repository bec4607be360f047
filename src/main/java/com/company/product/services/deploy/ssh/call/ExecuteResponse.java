package com.company.product.services.deploy.ssh.call;

/**
 * Outcome of one remote command. exitCode is -1000 when the command gave no exit status (a
 * timeout, a lost connection or a stop). result is the command's console output, or null when
 * stdout was ignored. success is decided by the executor: exit code 0 or one of the request's
 * additional success codes.
 */
public class ExecuteResponse {

  private final int exitCode;
  private final String result;
  private final boolean success;

  public ExecuteResponse(int exitCode, String result, boolean success) {
    this.exitCode = exitCode;
    this.result = result;
    this.success = success;
  }

  public int getExitCode() {
    return exitCode;
  }

  public String getResult() {
    return result;
  }

  public boolean isSuccess() {
    return success;
  }

  public boolean isFailure() {
    return !success;
  }
}
