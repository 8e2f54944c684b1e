package com.talsatec.rgvpn;

import static com.talsatec.rgvpn.AppStartTest.button;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

/** The Install tab against an Apache MINA sshd on a free loopback port whose commands run in sh with stubs/ on PATH. */
@RunWith(RobolectricTestRunner.class)
public class InstallTabTest {
    static SshServer sshd;
    static File dir;
    static int api;
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final ViewGroup page = (ViewGroup) activity.page(2);

    @BeforeClass
    public static void startSshd() throws Exception {
        dir = Files.createTempDirectory("rg-vpn-install").toFile();
        try (ServerSocket s = new ServerSocket(0)) {
            api = s.getLocalPort();
        }
        String env = "PATH=" + new File("stubs").getAbsolutePath() + ":$PATH RG_VPN_API_PORT=" + api
            + " RG_VPN_DIR=" + dir + "; export PATH RG_VPN_API_PORT RG_VPN_DIR; ";
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider(new File(dir, "host.key").toPath());
        hostKey.setKeySize(256);
        sshd.setKeyPairProvider(hostKey);
        sshd.setPasswordAuthenticator((user, password, session) -> "secret".equals(password));
        sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        sshd.setCommandFactory((channel, command) -> new ProcessShellFactory(env + command, "sh", "-c", env + command).createShell(channel));
        sshd.start();
    }

    @AfterClass
    public static void stopSshd() throws Exception {
        File pid = new File(dir, "rg-vpn-server.pid");
        if (pid.exists()) new ProcessBuilder("kill", Files.readString(pid.toPath()).trim()).start().waitFor();
        sshd.stop();
    }

    /** Fills the tab, taps install, accepts the new host key and returns the log once the run has ended. */
    private String install(String password) throws Exception {
        String[] values = {"127.0.0.1", "" + sshd.getPort(), "root", password, "127.0.0.1:" + udp(), "home"};
        for (int i = 0; i < values.length; i++) ((EditText) page.getChildAt(i)).setText(values[i]);
        TextView log = (TextView) page.getChildAt(10);
        button(page, activity.getString(R.string.install)).performClick();
        for (int i = 0; i < 1200 && !log.getText().toString().matches("(?s).*(Ошибка|добавлен и выбран).*"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Thread.sleep(50);
        }
        return log.getText().toString();
    }

    private static int udp() throws Exception {
        try (DatagramSocket d = new DatagramSocket(0)) {
            return d.getLocalPort();
        }
    }

    @Test
    public void installRunsInstallShAndImportsTheOwnerLink() throws Exception {
        String log = install("secret");
        assertTrue(log, log.contains("Установщик загружен на сервер") && log.contains("Сервер «127.0.0.1» добавлен и выбран"));
        assertEquals("owner", ConfigStore.role(activity));
        assertEquals("http://127.0.0.1:" + api, ConfigStore.adminUrl(activity));
        ApiClient client = new ApiClient(ConfigStore.adminUrl(activity), ConfigStore.adminToken(activity));
        assertTrue(client.health().ok());
        assertTrue(client.whoami().body.contains("\"role\":\"owner\""));
    }

    @Test
    public void wrongPasswordShowsTheError() throws Exception {
        String log = install("wrong");
        assertTrue(log, log.contains("Ошибка: Auth fail"));
        assertTrue(ServerStore.list(activity).isEmpty());
    }

    @Test
    public void copyCommandAndOpenRepo() {
        ((EditText) page.getChildAt(4)).setText("vpn.example.org:51820");
        button(page, activity.getString(R.string.copy_command)).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("sudo sh install.sh --endpoint 'vpn.example.org:51820' --profile 'mobile-megafon'",
            clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        button(page, activity.getString(R.string.open_repo)).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(MainActivity.REPO, intent.getDataString());
    }
}
