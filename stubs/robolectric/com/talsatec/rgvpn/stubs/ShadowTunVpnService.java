/*
 * Stand-in for the device's routing under Robolectric: with no VPN routes there is nothing for
 * VpnService.protect(int) to keep out of the tunnel, so it answers true.
 */
package com.talsatec.rgvpn.stubs;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowTunVpnService extends ShadowVpnService {
    @Implementation
    protected boolean protect(int fd) {
        return true;
    }
}
