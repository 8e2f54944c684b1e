/*
 * The VPN service: builds the tun interface from the active config's Mobile.describe summary and
 * hands its descriptor to the Go core, which relays packets until disconnect. The core protects
 * its own socket through this service (VpnService.protect), so its traffic bypasses the tunnel.
 */
package com.talsatec.rgvpn;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.talsatec.rgvpn.core.mobile.ConfigInfo;
import com.talsatec.rgvpn.core.mobile.Mobile;
import com.talsatec.rgvpn.core.mobile.Protector;
import com.talsatec.rgvpn.core.mobile.Tunnel;

import java.net.InetAddress;

public final class RgVpnService extends VpnService implements Protector {
    // One tunnel per process; the last one is kept after stop so that its counts stay visible.
    private static Tunnel tunnel;
    private static ParcelFileDescriptor tun;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        disconnect();
        try {
            String config = ConfigStore.loadConfig(this);
            ConfigInfo info = Mobile.describe(config);
            Builder builder = new Builder();
            builder.setSession(info.getProfile().isEmpty() ? getString(R.string.app_name) : info.getProfile());
            builder.setMtu(info.getMTU());
            for (String cidr : list(info.getAddresses())) builder.addAddress(address(cidr), prefix(cidr));
            for (String dns : list(info.getDNS())) builder.addDnsServer(InetAddress.getByName(dns));
            for (String cidr : list(info.getRoutes())) builder.addRoute(address(cidr), prefix(cidr));
            ParcelFileDescriptor established = builder.establish();
            if (established == null) throw new IllegalStateException("нет разрешения на VPN");
            synchronized (RgVpnService.class) {
                tun = established;
                tunnel = Mobile.start(established.getFd(), config, this);
            }
            DiagLog.add("VPN", "подключено: " + info.getEndpoint());
        } catch (Exception e) {
            DiagLog.add("VPN", "ошибка подключения: " + e.getMessage());
            disconnect();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        disconnect();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    /** Stops the tunnel and closes the interface; the tunnel stays for its status. */
    static synchronized void disconnect() {
        if (tunnel != null) tunnel.stop();
        if (tun != null) {
            try {
                tun.close();
            } catch (Exception e) {
                DiagLog.add("VPN", "ошибка закрытия интерфейса: " + e.getMessage());
            }
            tun = null;
        }
    }

    static synchronized String status() {
        return tunnel == null ? "нет подключения" : tunnel.status();
    }

    private static String[] list(String joined) {
        return joined.trim().isEmpty() ? new String[0] : joined.split(",\\s*");
    }

    private static InetAddress address(String cidr) throws Exception {
        return InetAddress.getByName(cidr.substring(0, cidr.indexOf('/')).trim());
    }

    private static int prefix(String cidr) {
        return Integer.parseInt(cidr.substring(cidr.indexOf('/') + 1).trim());
    }
}
