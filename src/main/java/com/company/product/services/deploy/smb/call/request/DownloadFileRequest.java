/*
 * Names a host, the paths to fetch from it and an optional stop listener. Lombok's @Data generates
 * the accessors, equals, hashCode and toString, and @Accessors(chain = true) makes the setters
 * return this.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.smb.model.HostInfo;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class DownloadFileRequest {
    private HostInfo hostInfo;
    private String[] paths;
    private StopListener stopListener;

    /**
     * Called with no paths, varargs gives an empty array, not null.
     */
    public DownloadFileRequest(HostInfo hostInfo, String... paths) {
        this.hostInfo = hostInfo;
        this.paths = paths;
    }

    public DownloadFileRequest(HostInfo hostInfo, StopListener stopListener, String... paths) {
        this.hostInfo = hostInfo;
        this.stopListener = stopListener;
        this.paths = paths;
    }
}
