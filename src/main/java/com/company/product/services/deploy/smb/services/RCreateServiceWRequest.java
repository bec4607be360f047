package com.company.product.services.deploy.smb.services;

import com.rapid7.client.dcerpc.io.PacketOutput;
import com.rapid7.client.dcerpc.io.ndr.Alignment;
import com.rapid7.client.dcerpc.messages.RequestCall;
import com.rapid7.client.dcerpc.objects.WChar;

import java.io.IOException;

/**
 * RCreateServiceW (MS-SCMR 3.1.4.12, opnum 12), which the dcerpc library lacks. The load order
 * group, tag, dependencies, start account (null = LocalSystem) and password are sent as null.
 */
class RCreateServiceWRequest extends RequestCall<RCreateServiceWResponse> {
    static final short OP_NUM = 12;

    private final byte[] hSCManager;
    private final WChar.NullTerminated lpServiceName;
    private final WChar.NullTerminated lpDisplayName;
    private final int dwDesiredAccess;
    private final int dwServiceType;
    private final int dwStartType;
    private final int dwErrorControl;
    private final WChar.NullTerminated lpBinaryPathName;

    /**
     * A null displayName is sent as a null pointer.
     */
    RCreateServiceWRequest(byte[] hSCManager, String serviceName, String displayName, int desiredAccess,
                           int serviceType, int startType, int errorControl, String binaryPathName) {
        super(OP_NUM);
        this.hSCManager = hSCManager;
        this.lpServiceName = WChar.NullTerminated.of(serviceName);
        this.lpDisplayName = displayName == null ? null : WChar.NullTerminated.of(displayName);
        this.dwDesiredAccess = desiredAccess;
        this.dwServiceType = serviceType;
        this.dwStartType = startType;
        this.dwErrorControl = errorControl;
        this.lpBinaryPathName = WChar.NullTerminated.of(binaryPathName);
    }

    @Override
    public RCreateServiceWResponse getResponseObject() {
        return new RCreateServiceWResponse();
    }

    @Override
    public void marshal(PacketOutput packetOut) throws IOException {
        // [in] SC_RPC_HANDLE hSCManager: 20 bytes
        packetOut.write(hSCManager);
        // [in, string, range(0, SC_MAX_NAME_LENGTH)] wchar_t* lpServiceName: ref pointer, no referent ID
        packetOut.writeMarshallable(lpServiceName);
        packetOut.align(Alignment.FOUR);
        // [in, string, unique, range(0, SC_MAX_NAME_LENGTH)] wchar_t* lpDisplayName
        if (packetOut.writeReferentID(lpDisplayName)) {
            packetOut.writeMarshallable(lpDisplayName);
            packetOut.align(Alignment.FOUR);
        }
        packetOut.writeInt(dwDesiredAccess);
        packetOut.writeInt(dwServiceType);
        packetOut.writeInt(dwStartType);
        packetOut.writeInt(dwErrorControl);
        // [in, string, range(0, SC_MAX_PATH_LENGTH)] wchar_t* lpBinaryPathName: ref pointer
        packetOut.writeMarshallable(lpBinaryPathName);
        packetOut.align(Alignment.FOUR);
        // [in, string, unique] wchar_t* lpLoadOrderGroup
        packetOut.writeNull();
        // [in, out, unique] LPDWORD lpdwTagId
        packetOut.writeNull();
        // [in, unique, size_is(dwDependSize)] LPBYTE lpDependencies, then DWORD dwDependSize
        packetOut.writeNull();
        packetOut.writeInt(0);
        // [in, string, unique] wchar_t* lpServiceStartName
        packetOut.writeNull();
        // [in, unique, size_is(dwPwSize)] LPBYTE lpPassword, then DWORD dwPwSize
        packetOut.writeNull();
        packetOut.writeInt(0);
    }
}
