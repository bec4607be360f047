/*
 * Calls WindowsServiceControlImpl against the Samba host's service control manager, using Spooler
 * as a service that exists and a made-up name as one that does not. The tests check how query,
 * stop, start and delete treat each of the two, including the flags that turn a missing service
 * into a false result or a running one into an exception. @AfterEach starts Spooler again, so a
 * test that stopped it does not leave the next test, which expects it running, with a stopped
 * service.
 */
package com.company.product.services.deploy.smb.services;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.StandInHosts;
import com.company.product.services.deploy.smb.call.request.CreateServiceRequest;
import com.company.product.services.deploy.smb.call.request.DeleteServiceRequest;
import com.company.product.services.deploy.smb.call.request.QueryServiceStatusRequest;
import com.company.product.services.deploy.smb.call.request.StartServiceRequest;
import com.company.product.services.deploy.smb.call.request.StopServiceRequest;
import com.company.product.services.deploy.smb.call.response.QueryServiceStatusResponse;
import com.company.product.services.deploy.smb.model.HostInfo;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The service control manager of Samba over svcctl: its built-in Spooler answers query, stop and
 * start; creating and deleting a service Samba refuses.
 */
class WindowsServiceControlTest {

    private static final String SPOOLER = "Spooler";
    private static final String MISSING = "nkv-no-such-service";

    private final WindowsServiceControl control = new WindowsServiceControlImpl(StandInHosts.LOG, StandInHosts.LOG_DUMP);
    private final HostInfo host = SambaHost.hostInfo();

    @AfterEach
    void leaveSpoolerRunning() throws Exception {
        control.startService(new StartServiceRequest(host, SPOOLER));
    }

    private QueryServiceStatusResponse query(String name) throws Exception {
        return control.queryServiceStatus(new QueryServiceStatusRequest(host, name));
    }

    @Test
    void queryTellsAMissingServiceFromTheRunningSpooler() throws Exception {
        // Querying a service that does not exist returns a status; it does not throw.
        QueryServiceStatusResponse missing = query(MISSING);
        assertFalse(missing.isInstalled());
        assertFalse(missing.isRunning());

        QueryServiceStatusResponse spooler = query(SPOOLER);
        assertTrue(spooler.isInstalled());
        assertTrue(spooler.isRunning());
    }

    @Test
    void spoolerStopsAndStartsAgain() throws Exception {
        control.stopService(new StopServiceRequest(host, SPOOLER));
        assertTrue(query(SPOOLER).isStopped());

        control.startService(new StartServiceRequest(host, SPOOLER));
        // The second start, on a service that is already running, must succeed quietly.
        control.startService(new StartServiceRequest(host, SPOOLER));
        assertTrue(query(SPOOLER).isRunning());

        // Starting a service that does not exist, unlike querying it, throws.
        assertThrows(WindowsServiceControlException.class, () -> control.startService(new StartServiceRequest(host, MISSING)));
    }

    @Test
    void deleteOfAMissingServiceIsIgnoredOnlyWhenAsked() throws Exception {
        // With the third argument true, deleting a missing service returns false; the two-argument
        // form throws for the same service.
        assertFalse(control.deleteService(new DeleteServiceRequest(host, MISSING, true)));
        assertThrows(WindowsServiceControlException.class, () -> control.deleteService(new DeleteServiceRequest(host, MISSING)));
        // With refuseIfRunning set, deleting the running Spooler throws ServiceRunningException.
        assertThrows(ServiceRunningException.class,
                () -> control.deleteService(new DeleteServiceRequest(host, SPOOLER).setRefuseIfRunning(true)));
    }

    @Test
    void createAndDeleteReachSambaWhichRefusesThem() throws Exception {
        WindowsServiceControlException create = assertThrows(WindowsServiceControlException.class,
                () -> control.createService(new CreateServiceRequest(host, MISSING).setBinaryPathName("C:\\nkv\\x.exe")));
        // The message must carry the RPC fault nca_op_rng_error, the fault for an operation the
        // server does not offer.
        assertTrue(create.getMessage().contains("nca_op_rng_error"), create.getMessage());
        // The refused create leaves nothing installed under that name.
        assertFalse(query(MISSING).isInstalled());

        // Spooler is stopped first, so the failure checked below is the server refusing the delete
        // rather than the service being in use.
        control.stopService(new StopServiceRequest(host, SPOOLER));
        WindowsServiceControlException delete = assertThrows(WindowsServiceControlException.class,
                () -> control.deleteService(new DeleteServiceRequest(host, SPOOLER)));
        assertTrue(delete.getMessage().contains("nca_op_rng_error"), delete.getMessage());
        // After the refused delete, Spooler is still installed.
        assertTrue(query(SPOOLER).isInstalled());
    }
}
