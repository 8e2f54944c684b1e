package com.talsatec.rgvpn.core.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

/** The core through its Java API. Robolectric's runner keeps libgojni.so in one class loader. */
@RunWith(RobolectricTestRunner.class)
public class MobileTest {
    /**
     * Sample config with two addresses, two DNS servers, MTU 1380, a profile and one peer. Only
     * the endpoint varies between callers.
     */
    public static String config(String endpoint) {
        return "[Interface]\nPrivateKey = abc\nAddress = 10.8.0.2/32, fd00::2/128\nDNS = 1.1.1.1,8.8.8.8\nMTU = 1380\n"
            + "Profile = mobile-megafon\n\n[Peer]\nPublicKey = def\nEndpoint = " + endpoint + "\nAllowedIPs = 0.0.0.0/0\n";
    }

    /**
     * Returns the message validate throws for the given text. If validate accepts the text, the
     * test fails instead.
     */
    static String error(String config) {
        try {
            Mobile.validate(config);
        } catch (Exception e) {
            return e.getMessage();
        }
        throw new AssertionError("validate accepted " + config);
    }

    /** The int fd behind a channel, which the app gets from the tun device. */
    public static int fd(DatagramChannel channel) throws Exception {
        // fdVal is a private field of the JDK's DatagramChannel implementation class and is read
        // by reflection. The core takes a raw int descriptor, as it would get from a tun device.
        java.lang.reflect.Field f = channel.getClass().getDeclaredField("fdVal");
        f.setAccessible(true);
        return f.getInt(channel);
    }

    @Test
    public void describesConfig() throws Exception {
        ConfigInfo info = Mobile.describe(config("vpn.example.com:51820"));
        assertEquals("10.8.0.2/32, fd00::2/128", info.getAddresses());
        assertEquals("1.1.1.1, 8.8.8.8", info.getDNS());
        assertEquals("0.0.0.0/0", info.getRoutes());
        assertEquals(1380, info.getMTU());
        assertEquals("mobile-megafon", info.getProfile());
        assertEquals("vpn.example.com:51820", info.getEndpoint());
        // With the MTU line removed, describe reports 1420.
        assertEquals(1420, Mobile.describe(config("h:1").replace("MTU = 1380\n", "")).getMTU());
    }

    @Test
    public void validateSaysWhatIsWrong() {
        String good = config("vpn.example.com:51820");
        // Each case breaks one thing in a valid config and checks only a fragment of the message
        // naming it. Blank text mentions "пуста".
        assertTrue(error("  ").contains("пуста"));
        assertTrue(error(good.replace("[Interface]", "[Other]")).contains("[Interface]"));
        assertTrue(error(good.replace("Address = 10.8.0.2/32, fd00::2/128\n", "")).contains("Address"));
        // An octet of 300 makes the address fail CIDR parsing.
        assertTrue(error(good.replace("10.8.0.2/32", "10.8.0.300/32")).contains("CIDR"));
        assertTrue(error(good.replace("1380", "100")).contains("MTU"));
        // An endpoint without a port must be rejected.
        assertTrue(error(good.replace("vpn.example.com:51820", "vpn.example.com")).contains("порта"));
    }

    @Test
    public void shareLinksRoundTrip() throws Exception {
        String link = Mobile.buildShare("home", "cfg", "http://h:8080", "{\"id\":\"1\",\"token\":\"t0\",\"role\":\"admin\"}", "n1");
        assertTrue(link.startsWith("rgvpn://"));
        // The encoded link must contain no '=' characters.
        assertFalse(link.contains("="));
        ShareInfo info = Mobile.parseShare(link);
        assertEquals("home", info.getName());
        assertEquals("http://h:8080", info.getAdminURL());
        assertEquals("t0", info.getAdminToken());
        assertEquals("admin", info.getRole());
        assertEquals("cfg", Mobile.importShare(link));
        for (String bad : new String[] {"vless://abc", "rgvpn://!!", Mobile.buildShare("a", "", "", "", "")}) {
            try {
                Mobile.importShare(bad);
                fail(bad);
            } catch (Exception expected) {
            }
        }
    }

    @Test
    public void tunnelRelaysUntilStopped() throws Exception {
        Mobile.clearLogs();
        assertFalse(Mobile.version().isEmpty());
        try (DatagramSocket endpoint = new DatagramSocket(0, InetAddress.getLoopbackAddress());
             DatagramChannel tun = DatagramChannel.open(); DatagramChannel app = DatagramChannel.open()) {
            // With a 5 s timeout, a packet that is never relayed fails the test instead of hanging
            // it.
            endpoint.setSoTimeout(5000);
            tun.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            app.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            // Connecting each channel to the other makes them a pair. What app writes, the core
            // reads from the tun fd, and what the core writes back arrives at app.
            tun.connect(app.getLocalAddress());
            app.connect(tun.getLocalAddress());
            String cfg = config("127.0.0.1:" + endpoint.getLocalPort());
            try {
                // A protect callback that answers false must make start throw rather than send
                // through an unprotected socket.
                Mobile.start(fd(tun), cfg, fd -> false);
                fail("an unprotected socket was used");
            } catch (Exception expected) {
            }
            int[] protectedFd = {-1};
            // The callback records the descriptor it was asked to protect. A positive value shows
            // the core's socket went through it before use.
            Tunnel tunnel = Mobile.start(fd(tun), cfg, fd -> { protectedFd[0] = fd; return true; });
            assertTrue(protectedFd[0] > 0);
            app.write(ByteBuffer.wrap("ping".getBytes()));
            DatagramPacket packet = new DatagramPacket(new byte[100], 100);
            endpoint.receive(packet);
            assertEquals("ping", new String(packet.getData(), 0, packet.getLength()));
            // The reply goes to the sender address of the received packet, which is the core's
            // socket, and must come out on app.
            endpoint.send(new DatagramPacket("pong!".getBytes(), 5, packet.getSocketAddress()));
            ByteBuffer back = ByteBuffer.allocate(100);
            app.read(back);
            assertEquals("pong!", new String(back.array(), 0, back.position()));
            String status = tunnel.status();
            assertTrue(status, status.startsWith("running 127.0.0.1:" + endpoint.getLocalPort()));
            // The counts follow from the two exchanges: "ping" is one packet of 4 bytes sent, and
            // "pong!" is one packet of 5 bytes received.
            assertTrue(status, status.contains("sent 1 packets / 4 bytes, received 1 packets / 5 bytes"));
            tunnel.stop();
            assertTrue(tunnel.status().startsWith("stopped"));
            String logs = Mobile.lastLogs();
            // The failed first start, the second start and the stop must each have left their log
            // line.
            assertTrue(logs, logs.contains("ошибка запуска") && logs.contains("туннель запущен") && logs.contains("туннель остановлен"));
            Mobile.clearLogs();
            assertEquals("", Mobile.lastLogs());
        }
    }
}
