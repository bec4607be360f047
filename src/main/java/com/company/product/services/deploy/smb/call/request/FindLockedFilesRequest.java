/*
 * Pairs a host with the list of paths to check for locks, through setters that return this and
 * store whatever they are given.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("checkstyle:HiddenField")
public class FindLockedFilesRequest {
    private HostInfo hostInfo;
    /**
     * The only constructor overwrites this empty list, so paths is null whenever the caller passes
     * null.
     */
    private List<String> paths = new ArrayList<>();

    public FindLockedFilesRequest(HostInfo hostInfo, List<String> paths) {
        this.hostInfo = hostInfo;
        this.paths = paths;
    }

    public HostInfo getHostInfo() {
        return hostInfo;
    }

    public FindLockedFilesRequest setHostInfo(HostInfo hostInfo) {
        this.hostInfo = hostInfo;
        return this;
    }

    public List<String> getPaths() {
        return paths;
    }

    public FindLockedFilesRequest setPaths(List<String> paths) {
        this.paths = paths;
        return this;
    }
}
