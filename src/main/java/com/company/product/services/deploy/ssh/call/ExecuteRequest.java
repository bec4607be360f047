/*
 * Describes one remote command run: the command text, its connection, stop listener, sudo and
 * shell options, timeout and extra accepted exit codes. Instances come only from Builder, which
 * keeps a template request and copies it into a new object on each build, so one builder can
 * produce many requests that share settings. reset restores the template, taking sudo mode, sudo
 * password and bash use from builder-level defaults. A few fields can still be changed on a built
 * request.
 */
package com.company.product.services.deploy.ssh.call;

import ch.ethz.ssh2.Connection;

import com.company.product.constants.RemoteDeployConstants;
import com.company.product.services.core.progress.StopListener;

import java.util.HashSet;
import java.util.Set;

public class ExecuteRequest {

  public static enum SUDO_MODE {
    SKIP,
    USE_NO_PASSWORD,
    USE_WITH_PASSWORD
  }

  private String command;
  private Connection connection;
  private StopListener stopListener;
  private boolean securitySensitiveCommand;
  private boolean ignoreStdout;

  // stdout is treated as security sensitive by default.
  private boolean securitySensitiveStdout = true;

  private SUDO_MODE sudoMode;
  private String sudoPassword;
  private boolean useBash;
  private boolean useCommandWrap;

  private boolean interruptibleStartup;

  private int maxExecTimeout;
  /**
   * Null means no extra codes beyond the normal ones.
   */
  private Set<Integer> additionalSuccessExitCodes;

  /**
   * returnOnStop and skipSessionInitWait are not part of the builder template, so every built
   * request starts with false and they must be set on the request itself.
   */
  private boolean returnOnStop;

  private boolean skipSessionInitWait;

  /**
   * Private so requests can only be made through Builder.
   */
  private ExecuteRequest() {
  }

  public static class Builder {

    /**
     * The template, changed by the setters; it is never handed out, only copied by build.
     */
    private final ExecuteRequest request;

    /**
     * Builder-level defaults read by reset; changing one affects only the next reset, not the
     * current template.
     */
    private SUDO_MODE sudoModeDefault = SUDO_MODE.USE_NO_PASSWORD;
    private String sudoPasswordDefault = null;
    private boolean useBashDefault = true;

    public Builder() {
      request = new ExecuteRequest();
      // The constructor applies the initial defaults: sudo without a password, no sudo password,
      // bash on, command wrap on, timeout MAX_EXEC_TIMEOUT.
      reset();
    }

    /**
     * Leaves connection, stop listener and securitySensitiveStdout untouched, so these persist
     * across resets.
     */
    public Builder reset() {
      request.securitySensitiveCommand = false;
      request.maxExecTimeout = RemoteDeployConstants.MAX_EXEC_TIMEOUT;
      request.sudoMode = sudoModeDefault;
      request.sudoPassword = sudoPasswordDefault;
      request.useBash = useBashDefault;
      request.useCommandWrap = true;
      request.ignoreStdout = false;
      request.additionalSuccessExitCodes = null;
      request.interruptibleStartup = false;
      return this;
    }

    public Builder setInterruptibleStartup(boolean interruptibleStartup) {
      request.interruptibleStartup = interruptibleStartup;
      return this;
    }

    /**
     * Copies every template field into a fresh request, so later setter calls on the builder do
     * not change requests already built; the connection and stop listener are shared references.
     */
    public ExecuteRequest build(String command) {
      ExecuteRequest newRequest = new ExecuteRequest();
      newRequest.command = command;
      newRequest.securitySensitiveCommand = request.securitySensitiveCommand;
      newRequest.securitySensitiveStdout = request.securitySensitiveStdout;
      newRequest.connection = request.connection;
      newRequest.stopListener = request.stopListener;
      newRequest.useCommandWrap = request.useCommandWrap;
      newRequest.ignoreStdout = request.ignoreStdout;
      newRequest.sudoMode = request.sudoMode;
      newRequest.sudoPassword = request.sudoPassword;
      newRequest.useBash = request.useBash;
      newRequest.maxExecTimeout = request.maxExecTimeout;
      newRequest.interruptibleStartup = request.interruptibleStartup;
      // Each built request gets its own copy of the set, so changing the caller's set afterwards
      // does not alter requests already built.
      newRequest.additionalSuccessExitCodes = request.additionalSuccessExitCodes == null ? null
          : new HashSet<>(request.additionalSuccessExitCodes);
      return newRequest;
    }

    /**
     * Example: setSudoModeDefault(SKIP) followed by reset() makes the next build use SKIP; without
     * reset the template keeps its current mode.
     */
    public Builder setSudoModeDefault(SUDO_MODE sudoModeDefault) {
      this.sudoModeDefault = sudoModeDefault;
      return this;
    }

    public Builder setSudoPasswordDefault(String sudoPasswordDefault) {
      this.sudoPasswordDefault = sudoPasswordDefault;
      return this;
    }

    public Builder setUseBashDefault(boolean useBashDefault) {
      this.useBashDefault = useBashDefault;
      return this;
    }

    public Builder setUseCommandWrap(boolean useCommandWrap) {
      request.useCommandWrap = useCommandWrap;
      return this;
    }

    public Builder setSecuritySensitiveCommand(boolean securitySensitiveCommand) {
      request.securitySensitiveCommand = securitySensitiveCommand;
      return this;
    }

    public Builder setSecuritySensitiveStdout(boolean securitySensitiveStdout) {
      request.securitySensitiveStdout = securitySensitiveStdout;
      return this;
    }

    public Connection getConnection() {
      return request.connection;
    }

    public Builder setConnection(Connection connection) {
      request.connection = connection;
      return this;
    }

    public Builder setStopListener(StopListener stopListener) {
      request.stopListener = stopListener;
      return this;
    }

    public Builder setIgnoreStdout(boolean ignoreStdout) {
      request.ignoreStdout = ignoreStdout;
      return this;
    }

    public Builder setSudoMode(SUDO_MODE sudoMode) {
      request.sudoMode = sudoMode;
      return this;
    }

    public Builder setSudoPassword(String sudoPassword) {
      request.sudoPassword = sudoPassword;
      return this;
    }

    public Builder setUseBash(boolean useBash) {
      request.useBash = useBash;
      return this;
    }

    public Builder setMaxExecTimeout(int maxExecTimeout) {
      request.maxExecTimeout = maxExecTimeout;
      return this;
    }

    /**
     * The set is kept by reference until build copies it, so changes made to it before build still
     * take effect.
     */
    public Builder setAdditionalSuccessExitCodes(Set<Integer> additionalSuccessExitCodes) {
      request.additionalSuccessExitCodes = additionalSuccessExitCodes;
      return this;
    }

  }

  public String getCommand() {
    return command;
  }

  public boolean isSecuritySensitiveCommand() {
    return securitySensitiveCommand;
  }

  public boolean isSecuritySensitiveStdout() {
    return securitySensitiveStdout;
  }

  public StopListener getStopListener() {
    return stopListener;
  }

  public Connection getConnection() {
    return connection;
  }

  public boolean isIgnoreStdout() {
    return ignoreStdout;
  }

  public boolean isUseCommandWrap() {
    return useCommandWrap;
  }

  public boolean isInterruptibleStartup() {
    return interruptibleStartup;
  }

  public SUDO_MODE getSudoMode() {
    return sudoMode;
  }

  /**
   * Changes only this built request; the builder template is not affected.
   */
  public void setMaxExecTimeout(int maxExecTimeout) {
    this.maxExecTimeout = maxExecTimeout;
  }

  public int getMaxExecTimeout() {
    return maxExecTimeout;
  }

  public Set<Integer> getAdditionalSuccessExitCodes() {
    return additionalSuccessExitCodes;
  }

  public boolean isUseBash() {
    return useBash;
  }

  public String getSudoPassword() {
    return sudoPassword;
  }

  /**
   * Returns this request for chaining; the builder that produced it keeps its own sudo password.
   */
  public ExecuteRequest setSudoPassword(String sudoPassword) {
    this.sudoPassword = sudoPassword;
    return this;
  }

  public boolean isReturnOnStop() {
    return returnOnStop;
  }

  public ExecuteRequest setReturnOnStop(boolean returnOnStop) {
    this.returnOnStop = returnOnStop;
    return this;
  }

  public boolean isSkipSessionInitWait() {
    return skipSessionInitWait;
  }

  public ExecuteRequest setSkipSessionInitWait(boolean skipSessionInitWait) {
    this.skipSessionInitWait = skipSessionInitWait;
    return this;
  }

}
