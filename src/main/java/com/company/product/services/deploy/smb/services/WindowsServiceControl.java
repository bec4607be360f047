package com.company.product.services.deploy.smb.services;

import com.company.product.services.deploy.smb.call.request.CreateServiceRequest;
import com.company.product.services.deploy.smb.call.request.DeleteServiceRequest;
import com.company.product.services.deploy.smb.call.request.QueryServiceStatusRequest;
import com.company.product.services.deploy.smb.call.request.StartServiceRequest;
import com.company.product.services.deploy.smb.call.request.StopServiceRequest;
import com.company.product.services.deploy.smb.call.response.QueryServiceStatusResponse;

/**
 * Controls services on a remote Windows host through its service control manager. Every call
 * connects with the request's HostInfo and disconnects before returning.
 */
public interface WindowsServiceControl {

    /**
     * A service that does not exist is reported as not installed rather than thrown.
     */
    QueryServiceStatusResponse queryServiceStatus(QueryServiceStatusRequest request)
            throws WindowsServiceControlException;

    /**
     * Returns once the service control manager accepted the start; a service that is already
     * running is left as it is. Throws IncompatibleServiceBinaryException when the service's
     * binary is not a valid program for the host.
     */
    void startService(StartServiceRequest request) throws WindowsServiceControlException;

    /**
     * Returns once the service reports itself stopped; a service that is not running is left as
     * it is.
     */
    void stopService(StopServiceRequest request) throws WindowsServiceControlException;

    /**
     * Fails when a service of that name already exists.
     */
    void createService(CreateServiceRequest request) throws WindowsServiceControlException;

    /**
     * Returns true when this call deleted the service (or found it already marked for deletion),
     * false when it was absent and ignoreIfNotPresent is set. refuseIfRunning throws
     * ServiceRunningException for a service that is not stopped; otherwise a running service is
     * asked to stop before the delete. requireAbsent waits up to maxWaitMillis for the service to
     * disappear and throws ServiceDeleteNotConfirmedException when it is still there.
     */
    boolean deleteService(DeleteServiceRequest request) throws WindowsServiceControlException;
}
