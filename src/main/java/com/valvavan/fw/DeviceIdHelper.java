/*
 * Builds a DeviceId from a long by having native code compute its bytes, then wrapping them.
 */
package com.valvavan.fw;

import valvavan.DeviceId;

public class DeviceIdHelper
{
    public static DeviceId fromLong(final long id)
    {
        final byte[] idBytes = nComputeFromLong(id);
        return DeviceId.fromBytes(idBytes, false);
    }

    private static native byte[] nComputeFromLong(long id);
}
