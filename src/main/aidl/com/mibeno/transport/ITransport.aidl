package com.mibeno.transport;

interface ITransport {
    boolean isRuntimeReadyForClientConnections();
    String getTrackerURL();
    ParcelFileDescriptor getParcelFdFromName(String name);
    void releaseParcelFdWithName(String name);
}
