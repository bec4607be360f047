package com.company.product.services.deploy.smb.services;

import com.rapid7.client.dcerpc.io.PacketInput;
import com.rapid7.client.dcerpc.messages.RequestResponse;

import java.io.IOException;

/**
 * Out parameters of RCreateServiceW: the optional tag ID (skipped), then the new service's handle;
 * the return value is read by RequestResponse.
 */
class RCreateServiceWResponse extends RequestResponse {
    private static final int HANDLE_SIZE = 20;

    private byte[] handle;

    byte[] getHandle() {
        return handle;
    }

    @Override
    public void unmarshalResponse(PacketInput packetIn) throws IOException {
        // [in, out, unique] LPDWORD lpdwTagId: sent as null, so only a tag the server sets anyway
        // is skipped here.
        if (packetIn.readReferentID() != 0) {
            packetIn.readInt();
        }
        // [out] LPSC_RPC_HANDLE lpServiceHandle
        handle = new byte[HANDLE_SIZE];
        packetIn.readRawBytes(handle);
    }
}
