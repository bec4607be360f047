/*
 * Chooses the backend at runtime: in production mode it builds the real SSH implementation with
 * the two supplied loggers, otherwise an emulated service that takes no loggers. Each call returns
 * a new instance.
 */
package com.company.product.services.deploy.ssh;

import com.company.product.emulation.services.deploy.ssh.EmulatedRemoteConsoleCommunicationService;
import com.company.product.emulation.services.deploy.ssh.EmulationMode;

import org.slf4j.Logger;

public final class RemoteConsoleCommunicationServiceFactory {

  private RemoteConsoleCommunicationServiceFactory() {
  }

  public static RemoteConsoleCommunicationService create(Logger log, Logger loggerDump) {
    if (EmulationMode.isProductionMode()) {
      return new SshCommunicationServiceImpl(log, loggerDump);
    } else {
      return new EmulatedRemoteConsoleCommunicationService();
    }
  }

}
