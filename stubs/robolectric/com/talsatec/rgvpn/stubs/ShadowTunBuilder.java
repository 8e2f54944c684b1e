/*
 * Stand-in for the tun device under Robolectric, which has none: a shadow of
 * VpnService.Builder whose establish() hands back one end of a connected pair of loopback UDP
 * sockets as the interface's file descriptor. The other end, device, plays the kernel's side: what
 * a test sends there is a packet leaving the phone, and the tunnel's answers arrive there.
 */
package com.talsatec.rgvpn.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    /** The kernel's end of the last interface established. */
    public static DatagramChannel device;

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        DatagramChannel tun = DatagramChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        DatagramChannel far = DatagramChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        tun.connect(far.getLocalAddress());
        far.connect(tun.getLocalAddress());
        device = far;
        int fd;
        try {
            java.lang.reflect.Field field = tun.getClass().getDeclaredField("fdVal");
            field.setAccessible(true);
            fd = field.getInt(tun);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
        // Robolectric's ParcelFileDescriptor wraps a file; the wrapper answers with the socket.
        File file = File.createTempFile("tun", null);
        file.deleteOnExit();
        return new ParcelFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)) {
            @Override
            public int getFd() {
                return fd;
            }

            @Override
            public void close() throws IOException {
                tun.close();
                super.close();
            }
        };
    }
}
