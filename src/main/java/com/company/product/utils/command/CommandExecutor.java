package com.company.product.utils.command;

import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;

import java.io.IOException;

/**
 * Runs one command described by an ExecuteRequest and reports its exit code and output, as the
 * remote console does for SSH commands.
 */
public interface CommandExecutor {

    ExecuteResponse execCmd(ExecuteRequest request) throws IOException, InterruptedException;
}
