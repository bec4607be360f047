package com.company.product.services.deploy.windows.runner.dto;

/**
 * What one run of the install runner came to: whether the script ran to its end, the script's
 * exit code and a reason to show when it did not.
 */
public class ExitCodeInfo {

    public enum RESULT {
        /** The script ran to its end; its exit code is in scriptExitCode. */
        SUCCESS,
        /** The runner service could not be created or started, so no script ran. */
        CANNOT_RUN_INSTALL_RUNNER,
        /** The runner was still running when the timeout ran out. */
        TIMEOUT,
        /** The runner stopped with a Windows error of its own instead of a script exit code. */
        RUNNER_FAILED
    }

    private final RESULT result;
    private final long scriptExitCode;
    private final String reason;

    public ExitCodeInfo(RESULT result, long scriptExitCode, String reason) {
        this.result = result;
        this.scriptExitCode = scriptExitCode;
        this.reason = reason;
    }

    public RESULT getResult() {
        return result;
    }

    /**
     * The script's exit code for SUCCESS; 0 for CANNOT_RUN_INSTALL_RUNNER (no script ran),
     * RemoteDeployConstants.EXIT_CODE_TIMEOUT_READ for TIMEOUT and the runner's Windows exit code
     * for RUNNER_FAILED.
     */
    public long getScriptExitCode() {
        return scriptExitCode;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return result + " (" + scriptExitCode + ")" + (reason == null ? "" : ": " + reason);
    }
}
