package com.company.product.services.deploy.smb.services;

import com.rapid7.client.dcerpc.io.PacketOutput;
import com.rapid7.client.dcerpc.messages.EmptyResponse;
import com.rapid7.client.dcerpc.messages.RequestCall;

import java.io.IOException;

/**
 * RDeleteService (MS-SCMR 3.1.4.2, opnum 2), which the dcerpc library lacks. It only marks the
 * service for deletion; the service disappears once it is stopped and every handle to it is
 * closed. The answer holds only the return value, hence EmptyResponse.
 */
class RDeleteServiceRequest extends RequestCall<EmptyResponse> {
    static final short OP_NUM = 2;

    private final byte[] hService;

    RDeleteServiceRequest(byte[] hService) {
        super(OP_NUM);
        this.hService = hService;
    }

    @Override
    public EmptyResponse getResponseObject() {
        return new EmptyResponse();
    }

    @Override
    public void marshal(PacketOutput packetOut) throws IOException {
        // [in] SC_RPC_HANDLE hService: 20 bytes
        packetOut.write(hService);
    }
}
