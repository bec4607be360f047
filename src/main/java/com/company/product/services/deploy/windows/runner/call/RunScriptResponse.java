package com.company.product.services.deploy.windows.runner.call;

import com.company.product.services.deploy.windows.runner.dto.ExitCodeInfo;

public class RunScriptResponse {
    private final ExitCodeInfo exitCodeInfo;

    public RunScriptResponse(ExitCodeInfo exitCodeInfo) {
        this.exitCodeInfo = exitCodeInfo;
    }

    public ExitCodeInfo getExitCodeInfo() {
        return exitCodeInfo;
    }
}
