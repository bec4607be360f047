package com.company.product.services.deploy.core.dto;

/**
 * Credentials for logging on to a remote host. The services tell the kinds apart by their
 * class: UsernamePasswordCredentials or LinuxPkiCredentials.
 */
public interface EntranceCredentials {
}
