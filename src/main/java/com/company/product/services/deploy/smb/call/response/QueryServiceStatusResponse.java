package com.company.product.services.deploy.smb.call.response;

/**
 * A service that is not installed is neither running nor stopped, and its exit codes are 0. An
 * installed service in a pending state (start, stop, pause or continue pending) or paused is also
 * neither running nor stopped.
 */
public class QueryServiceStatusResponse {
    private boolean installed;
    private boolean running;
    private boolean stopped;
    /**
     * The Windows error code the service reported when it stopped; ERROR_SERVICE_SPECIFIC_ERROR
     * (1066) means serviceSpecificExitCode holds the service's own code.
     */
    private int win32ExitCode;
    private int serviceSpecificExitCode;

    public boolean isInstalled() {
        return installed;
    }

    public QueryServiceStatusResponse setInstalled(boolean installed) {
        this.installed = installed;
        return this;
    }

    public boolean isRunning() {
        return running;
    }

    public QueryServiceStatusResponse setRunning(boolean running) {
        this.running = running;
        return this;
    }

    public boolean isStopped() {
        return stopped;
    }

    public QueryServiceStatusResponse setStopped(boolean stopped) {
        this.stopped = stopped;
        return this;
    }

    public int getWin32ExitCode() {
        return win32ExitCode;
    }

    public QueryServiceStatusResponse setWin32ExitCode(int win32ExitCode) {
        this.win32ExitCode = win32ExitCode;
        return this;
    }

    public int getServiceSpecificExitCode() {
        return serviceSpecificExitCode;
    }

    public QueryServiceStatusResponse setServiceSpecificExitCode(int serviceSpecificExitCode) {
        this.serviceSpecificExitCode = serviceSpecificExitCode;
        return this;
    }
}
