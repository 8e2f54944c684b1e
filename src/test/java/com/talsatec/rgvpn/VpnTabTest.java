package com.talsatec.rgvpn;

import static com.talsatec.rgvpn.AppStartTest.button;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talsatec.rgvpn.core.mobile.Mobile;
import com.talsatec.rgvpn.core.mobile.MobileTest;
import com.talsatec.rgvpn.stubs.ShadowTunBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** The VPN tab as a user drives it: import, connect, disconnect. */
@RunWith(RobolectricTestRunner.class)
public class VpnTabTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final View page = activity.page(0);

    /**
     * Walks the tree breadth-first from view itself and collects every instance of type, the root
     * included. nth counts in that order: all matches on one depth come before any deeper ones,
     * left to right by child index. An nth past the last match throws IndexOutOfBoundsException.
     */
    static <T extends View> T find(View view, Class<T> type, int nth) {
        java.util.List<View> all = new java.util.ArrayList<>();
        java.util.ArrayDeque<View> queue = new java.util.ArrayDeque<>(java.util.List.of(view));
        while (!queue.isEmpty()) {
            View v = queue.poll();
            if (type.isInstance(v)) all.add(v);
            if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) queue.add(((ViewGroup) v).getChildAt(i));
        }
        return type.cast(all.get(nth));
    }

    /** Types text into the field and taps import; returns the line shown under the button. */
    private String importText(String text) {
        find(page, EditText.class, 0).setText(text);
        button(page, "Импортировать").performClick();
        // Child 2 of the page is the result line under the import button.
        return ((TextView) ((ViewGroup) page).getChildAt(2)).getText().toString();
    }

    @Test
    public void importShowsSummaryOrErrorAndKeepsGoodConfig() {
        String shown = importText(MobileTest.config("203.0.113.5:51820"));
        assertTrue(shown, shown.contains("Адреса: 10.8.0.2/32, fd00::2/128") && shown.contains("Endpoint: 203.0.113.5:51820"));
        // The stored config is the imported text trimmed of surrounding whitespace.
        assertEquals(MobileTest.config("203.0.113.5:51820").trim(), ConfigStore.loadConfig(activity));
        // A blank import shows an error and leaves the previously stored config unchanged.
        shown = importText("  ");
        assertTrue(shown, shown.startsWith("Ошибка: ") && shown.contains("пуста"));
        assertEquals(MobileTest.config("203.0.113.5:51820").trim(), ConfigStore.loadConfig(activity));
    }

    @Test
    public void importedLinkBecomesActiveServer() throws Exception {
        // The link carries a name, a config, an admin URL and a JSON object with token and role.
        // Importing it must fill both ServerStore's active entry and ConfigStore's admin fields.
        String link = Mobile.buildShare("vpn.example.org", MobileTest.config("203.0.113.5:51820"), "http://127.0.0.1:8080",
            "{\"token\":\"t1\",\"role\":\"admin\"}", "1");
        String shown = importText(link);
        // MTU 1380 in the summary comes from the config inside the link, which shows that the
        // link's config was decoded.
        assertTrue(shown, shown.contains("vpn.example.org") && shown.contains("MTU: 1380"));
        ServerStore.Entry active = ServerStore.active(activity);
        assertEquals("vpn.example.org", active.name);
        // The active entry keeps the config untrimmed, exactly as it was built.
        assertEquals(MobileTest.config("203.0.113.5:51820"), active.config);
        assertEquals("http://127.0.0.1:8080", ConfigStore.adminUrl(activity));
        assertEquals("t1", ConfigStore.adminToken(activity));
        assertEquals("admin", ConfigStore.role(activity));
    }

    @Test
    public void connectRelaysToEndpointAndDisconnectStops() throws Exception {
        // The endpoint's port is OS-chosen, and the config points the tunnel at it, so relayed
        // packets arrive on this channel.
        try (DatagramChannel endpoint = DatagramChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
            importText(MobileTest.config("127.0.0.1:" + ((InetSocketAddress) endpoint.getLocalAddress()).getPort()));
            button(page, "Подключить").performClick();
            // Android asks the user for VPN consent, then starts the service the activity asked for.
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
            Intent started = shadowOf(activity).getNextStartedService();
            // Starting the service with flags 0 and start id 1 is what makes it establish the tun
            // device.
            Robolectric.buildService(RgVpnService.class, started).create().startCommand(0, 1);

            // ShadowTunBuilder.device is the far end of the socket pair given to the tunnel as its
            // interface. Writing there is a packet leaving the phone, and receive blocks until the
            // tunnel relays it to the endpoint.
            ShadowTunBuilder.device.write(ByteBuffer.wrap("packet".getBytes(StandardCharsets.UTF_8)));
            ByteBuffer got = ByteBuffer.allocate(100);
            endpoint.receive(got);
            assertEquals("packet", new String(got.array(), 0, got.position(), StandardCharsets.UTF_8));
            // Advances the main looper by one second so status updates posted to it run before the
            // status line is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Child 5 of the page is the status line.
            TextView status = (TextView) ((ViewGroup) page).getChildAt(5);
            assertTrue(status.getText().toString(), status.getText().toString().startsWith("Статус: running"));

            button(page, "Отключить").performClick();
            // The stopped status is checked right after the tap without idling, so the tab updates
            // it during the click.
            assertTrue(status.getText().toString(), status.getText().toString().startsWith("Статус: stopped"));
        }
    }
}
