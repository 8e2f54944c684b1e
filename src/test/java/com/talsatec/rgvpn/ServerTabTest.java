/*
 * Drives the Server tab (page 1) and the More tab (page 3) of MainActivity under Robolectric
 * against a live HTTP server process. The process runs from stubs/rg-vpn-server, is started once
 * for the whole class on free loopback ports, and is polled until its health call answers. Each
 * test enters the address and a token through save, taps buttons through tap, and reads the JSON
 * or error text that appears in the page's output view. The tests never reset the server, so state
 * carries over from one test to the next. A count such as "clients": 1 holds only while no other
 * test leaves clients behind.
 */
package com.talsatec.rgvpn;

import static com.talsatec.rgvpn.AppStartTest.button;
import static com.talsatec.rgvpn.VpnTabTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talsatec.rgvpn.core.mobile.Mobile;
import com.talsatec.rgvpn.core.mobile.MobileTest;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

/** The Server and More tabs against the stubs/ rg-vpn-server stand-in, started on free loopback ports. */
@RunWith(RobolectricTestRunner.class)
public class ServerTabTest {
    static Process server;
    static String address;
    /**
     * JUnit builds a new instance for each test method, so each test gets its own freshly set-up
     * activity while sharing the one server.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @BeforeClass
    public static void startServer() throws Exception {
        int port, udp;
        // Binding to port 0 makes the OS pick free TCP and UDP ports. Both sockets close when the
        // try block ends, so the server process can bind those same ports.
        try (ServerSocket s = new ServerSocket(0); DatagramSocket d = new DatagramSocket(0)) {
            port = s.getLocalPort();
            udp = d.getLocalPort();
        }
        address = "http://127.0.0.1:" + port;
        // The server gets the owner token the tests later save, and two profiles given as one
        // comma list. inheritIO sends its console output into the test run's output.
        server = new ProcessBuilder("stubs/rg-vpn-server", "--port", "" + port, "--endpoint", "127.0.0.1:" + udp,
            "--token", "owner-token", "--profile", "mobile-megafon,home").inheritIO().start();
        // The loop makes at most 300 attempts and returns on the first 200 reply. It sleeps 100 ms
        // only when the connection attempt throws, as it does while nothing is listening yet.
        for (int i = 0; i < 300; i++) {
            try {
                if (((HttpURLConnection) new URL(address + "/api/v1/health").openConnection()).getResponseCode() == 200) return;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        // Reached only after all 300 attempts passed without a 200 reply.
        throw new AssertionError("rg-vpn-server did not start");
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /** Taps the button on the page and waits for the reply shown in the page's output line. */
    static String tap(View page, String label, int outputChild) throws Exception {
        // outputChild indexes the page's direct children, not the views nested deeper.
        TextView output = (TextView) ((ViewGroup) page).getChildAt(outputChild);
        // Clearing the view first lets the loop below tell a new reply apart from the one left by
        // an earlier tap.
        output.setText("");
        button(page, label).performClick();
        // The pattern "|…" matches an empty text or a lone ellipsis, which means no reply has
        // arrived yet. The loop waits at most 300 × 20 ms, about 6 s, and idles the main looper
        // each pass so results posted to it run. After that it returns whatever text is shown.
        for (int i = 0; i < 300 && output.getText().toString().matches("|…"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return output.getText().toString();
    }

    private String server(String label) throws Exception {
        // Child 13 is the Server tab's output line.
        return tap(activity.page(1), label, 13);
    }

    private void save(String token) {
        View page = activity.page(1);
        // EditText indexes follow find's breadth-first order over the page, so field 0 takes the
        // address and field 1 the token.
        find(page, EditText.class, 0).setText(address);
        find(page, EditText.class, 1).setText(token);
        button(page, "Сохранить").performClick();
    }

    @Test
    public void serverTabChecksAndManagesClients() throws Exception {
        save("owner-token");
        assertTrue(server("Проверить").contains("\"ok\": true"));
        assertTrue(server("Профили").contains("home"));
        // A single space still counts as blank on the server, which answers 400. The app shows
        // that reply as "Ошибка: HTTP " followed by the code and the server's message.
        find(activity.page(1), EditText.class, 2).setText(" ");
        assertEquals("Ошибка: HTTP 400: name is empty", server("Создать клиента"));
        find(activity.page(1), EditText.class, 2).setText("phone");
        find(activity.page(1), EditText.class, 3).setText("home");
        // A successful create replies with the client's JSON, and its "config" field holds a full
        // config text that the app can import.
        JSONObject client = new JSONObject(server("Создать клиента"));
        assertTrue(activity.importConfig(client.getString("config")).contains("Профиль: home"));
        assertTrue(server("Клиенты").contains("\"name\": \"phone\""));
        // "clients": 1 relies on this client being the only one the server holds at this point.
        assertTrue(server("Статус").contains("\"clients\": 1"));
        find(activity.page(1), EditText.class, 4).setText(client.getString("id"));
        assertTrue(server("Удалить клиента").contains("deleted"));
        assertFalse(server("Клиенты").contains("phone"));
        // Deleting the same id a second time finds nothing, so the reply is a 404 error.
        assertTrue(server("Удалить клиента").startsWith("Ошибка: HTTP 404"));
        // Saving an unknown token makes every call except health fail with 401.
        save("wrong-token");
        assertEquals("Ошибка: HTTP 401: missing or unknown token", server("Клиенты"));
    }

    @Test
    public void moreTabCreatesAdminWhoseLinkCarriesItsToken() throws Exception {
        save("owner-token");
        View more = activity.page(3);
        find(more, EditText.class, 0).setText("bob");
        String shown = tap(more, "Создать администратора", 7);
        String link = shown.substring(shown.indexOf("rgvpn://"));
        String token = Mobile.parseShare(link).getAdminToken();
        assertEquals(address, Mobile.parseShare(link).getAdminURL());
        assertTrue(tap(more, "Журнал сервера", 7).contains("POST /api/v1/admins -> 201"));
        activity.importConfig(link);
        // Importing an admin link replaces the saved token with the admin's token, so the later
        // calls run as that admin.
        assertEquals(token, ConfigStore.token(activity));
        String who = tap(more, "Кто я", 7);
        assertTrue(who, who.contains("\"role\": \"admin\""));
        // Takes the first admin in the list, which is the one this test created.
        find(more, EditText.class, 1).setText(new JSONObject(tap(more, "Администраторы", 7)).getJSONArray("admins").getJSONObject(0).getString("id"));
        tap(more, "Удалить администратора", 7);
        // Once the admin is deleted, its token is unknown to the server, so whoami gives 401.
        assertTrue(tap(more, "Кто я", 7).startsWith("Ошибка: HTTP 401"));
    }

    @Test
    public void serverDialogSharesAndDeletesEntry() throws Exception {
        // Two entries are added so that deleting one shows exactly one left, and which one it is.
        for (String name : new String[] {"first", "second"}) {
            ServerStore.Entry entry = new ServerStore.Entry();
            entry.name = name;
            entry.config = MobileTest.config("203.0.113.5:51820");
            ServerStore.add(activity, entry);
        }
        // Rebuilds the server buttons on page 1 from the store, so the new entries can be tapped.
        activity.onServersChanged();
        button(activity.page(1), "first").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button copies a share link to the clipboard. Importing that link must give
        // back the exact stored config.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String link = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        assertEquals(MobileTest.config("203.0.113.5:51820"), Mobile.importShare(link));
        button(activity.page(1), "first").performClick();
        // The negative button deletes the tapped entry. The looper is idled so the deletion and
        // the refresh finish before the store is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ServerStore.list(activity).size());
        assertEquals("second", ServerStore.list(activity).get(0).name);
    }

    @Test
    public void diagnosticsShowsAndClearsLogs() {
        DiagLog.add("TEST", "marker line");
        View more = activity.page(3);
        // Child 10 of the More page is where the diagnostics text appears.
        TextView diagnostics = (TextView) ((ViewGroup) more).getChildAt(10);
        button(more, "Диагностика").performClick();
        assertTrue(diagnostics.getText().toString().contains("marker line"));
        // The diagnostics text includes the core's version string as well as the logged lines.
        assertTrue(diagnostics.getText().toString().contains(Mobile.version()));
        button(more, "Очистить диагностику").performClick();
        assertFalse(DiagLog.read().contains("marker line"));
        // Clearing diagnostics also empties the core's own log, not just DiagLog.
        assertEquals("", Mobile.lastLogs());
    }
}
