/*
 * Describes a write of one file to a host, with the data given either as an InputStream or as a
 * String, plus an optional stop listener. Lombok generates the accessors, and its setters return
 * this.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.smb.model.HostInfo;

import java.io.InputStream;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class UploadFileRequest {
    private HostInfo hostInfo;
    private String path;
    private String contents;
    private InputStream inputStream;
    private StopListener stopListener;

    public UploadFileRequest(HostInfo hostInfo, String path, InputStream inputStream) {
        this(hostInfo, path, inputStream, null);
    }

    public UploadFileRequest(HostInfo hostInfo, String path, InputStream inputStream, StopListener stopListener) {
        this.hostInfo = hostInfo;
        this.path = path;
        this.inputStream = inputStream;
        this.stopListener = stopListener;
    }

    /**
     * Sets contents and leaves inputStream null, the reverse of the stream constructors. A bare
     * null as the third argument matches both four-argument constructors and does not compile
     * unless it is cast to one type.
     */
    public UploadFileRequest(HostInfo hostInfo, String path, String contents, StopListener stopListener) {
        this.hostInfo = hostInfo;
        this.path = path;
        this.contents = contents;
        this.stopListener = stopListener;
    }

}
