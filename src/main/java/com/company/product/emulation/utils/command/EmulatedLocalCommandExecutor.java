/*
 * Implements CommandExecutor by handing every request to one
 * EmulatedRemoteConsoleCommunicationService built in the constructor and returning its response
 * directly, so local command calls run against the emulated console and reuse a single instance.
 */
package com.company.product.emulation.utils.command;

import com.company.product.emulation.services.deploy.ssh.EmulatedRemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.utils.command.CommandExecutor;

public class EmulatedLocalCommandExecutor implements CommandExecutor {

    private final EmulatedRemoteConsoleCommunicationService shell;

    public EmulatedLocalCommandExecutor() {
        shell = new EmulatedRemoteConsoleCommunicationService();
    }

    @Override
    public ExecuteResponse execCmd(ExecuteRequest request) {
        return shell.execCmd(request);
    }
}
