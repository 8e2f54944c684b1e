package com.talsatec.rgvpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SshInstaller {
    /**
     * Each callback is delivered through main.post, so it runs on the main thread, never on the
     * install thread.
     */
    interface Listener {
        void onSshLog(String line);

        void onSshSuccess(String ownerUri);

        void onSshError(String message);
    }

    /**
     * Only the first match in the collected installer output is used; after the scheme only
     * letters, digits, underscore and hyphen match, so a trailing period or quote ends the link.
     */
    private static final Pattern OWNER_URI = Pattern.compile("rgvpn://[A-Za-z0-9_-]+");

    private final Activity activity;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Read by the worker between steps and once per output line; volatile makes a cancel from
     * another thread visible to it.
     */
    private volatile boolean cancelled;
    /**
     * Published only after connect has returned, so a cancel during the connect itself just sets
     * the flag, which the worker checks right after.
     */
    private volatile Session session;
    private volatile ChannelExec exec;

    SshInstaller(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Each field is copied to a local before the null test, so the worker resetting it to null in
     * between cannot cause a null dereference; disconnect errors are swallowed since the worker's
     * finally block disconnects too.
     */
    void cancel() {
        cancelled = true;
        ChannelExec currentExec = exec;
        if (currentExec != null) {
            try {
                currentExec.disconnect();
            } catch (Throwable ignored) {
            }
        }
        Session currentSession = session;
        if (currentSession != null) {
            try {
                currentSession.disconnect();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Resets the flag so an earlier cancel does not abort this run; the daemon flag keeps the
     * thread from holding the process open.
     */
    void install(String host, int port, String user, String password, String endpoint, String profile) {
        cancelled = false;
        Thread thread = new Thread(() -> runInstall(host, port, user, password, endpoint, profile), "rg-vpn-ssh-install");
        thread.setDaemon(true);
        thread.start();
    }

    private void runInstall(String host, int port, String user, String password, String endpoint, String profile) {
        Session currentSession = null;
        // The timestamp keeps repeated runs from colliding on one path; the same path is removed
        // in the finally block.
        String remoteScript = "/tmp/rg-vpn-install-" + System.currentTimeMillis() + ".sh";
        try {
            log("Подключение к " + user + "@" + host + ":" + port);
            JSch jsch = new JSch();
            currentSession = jsch.getSession(user, host, port);
            currentSession.setPassword(password);
            currentSession.setHostKeyRepository(new PinnedHostKeys(activity));
            // With strict checking JSch refuses any key that PinnedHostKeys does not report as OK,
            // so a declined or changed fingerprint makes connect throw into the Throwable catch.
            currentSession.setConfig("StrictHostKeyChecking", "yes");
            currentSession.setConfig("PreferredAuthentications", "password,keyboard-interactive");
            currentSession.setConfig("server_host_key", "rsa-sha2-512,rsa-sha2-256,ecdsa-sha2-nistp256,ssh-rsa,ssh-ed25519");
            // Supplies the same password for keyboard-interactive prompts; promptYesNo returning
            // false declines any yes/no question JSch raises.
            currentSession.setUserInfo(new UserInfo() {
                @Override
                public String getPassphrase() { return null; }

                @Override
                public String getPassword() { return password; }

                @Override
                public boolean promptPassphrase(String message) { return false; }

                @Override
                public boolean promptPassword(String message) { return true; }

                @Override
                public boolean promptYesNo(String message) { return false; }

                @Override
                public void showMessage(String message) { }
            });
            currentSession.setTimeout(20_000);
            currentSession.connect(20_000);
            session = currentSession;
            if (cancelled) {
                throw new InterruptedException("cancelled");
            }
            log("SSH-соединение установлено");

            // stderr is merged by execCapture, and only exactly "0" after trimming counts as root;
            // any other output, an error message included, selects the sudo path.
            String uid = execCapture(currentSession, "id -u").trim();
            boolean numericRoot = "0".equals(uid);
            log("Пользователь: " + user + (numericRoot ? " (root)" : " (sudo)"));

            ChannelSftp sftp = (ChannelSftp) currentSession.openChannel("sftp");
            sftp.connect(15_000);
            try (InputStream in = activity.getAssets().open("install.sh")) {
                sftp.put(in, remoteScript);
            }
            // Octal 0700 gives the owner read, write and execute and nobody else any access.
            sftp.chmod(0700, remoteScript);
            sftp.disconnect();
            log("Установщик загружен на сервер");

            String execCommand;
            if (numericRoot) {
                // Both values are single-quoted so spaces or shell metacharacters reach the script
                // as one argument each; 2>&1 merges stderr into the stream read below.
                execCommand = "sh " + remoteScript
                        + " --endpoint " + shellQuote(endpoint)
                        + " --profile " + shellQuote(profile) + " 2>&1";
            } else {
                // sudo -S reads the password from stdin and -p '' empties its prompt, so the
                // streamed output holds only the script's lines.
                execCommand = "sudo -S -p '' sh " + remoteScript
                        + " --endpoint " + shellQuote(endpoint)
                        + " --profile " + shellQuote(profile) + " 2>&1";
            }
            ChannelExec currentExec = (ChannelExec) currentSession.openChannel("exec");
            // Stored before connect so cancel can disconnect the installer channel while it runs.
            exec = currentExec;
            currentExec.setCommand(execCommand);
            currentExec.setPty(false);
            InputStream stdout = currentExec.getInputStream();
            OutputStream stdin = currentExec.getOutputStream();
            currentExec.connect(15_000);
            if (!numericRoot) {
                // Sent after connect as one newline-terminated line, the form sudo -S reads.
                stdin.write((password + "\n").getBytes(StandardCharsets.UTF_8));
                stdin.flush();
            }
            log("Запуск установщика...");

            StringBuilder all = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stdout, StandardCharsets.UTF_8))) {
                String line;
                // Cancellation is checked once per line, so during a silent stretch it takes
                // effect only when the next line arrives or the stream ends.
                while ((line = reader.readLine()) != null) {
                    if (cancelled) {
                        throw new InterruptedException("cancelled");
                    }
                    all.append(line).append('\n');
                    log(line);
                }
            }
            // The stream can end before the channel records its exit status; this polls up to 100
            // times at 50 ms, about 5 seconds, for the close.
            for (int i = 0; i < 100 && !currentExec.isClosed(); i++) {
                Thread.sleep(50);
            }
            int code = currentExec.getExitStatus();
            currentExec.disconnect();
            exec = null;
            if (cancelled) {
                throw new InterruptedException("cancelled");
            }
            if (code != 0) {
                throw new IllegalStateException("installer exited with code " + code);
            }

            Matcher matcher = OWNER_URI.matcher(all);
            String ownerUri = matcher.find() ? matcher.group() : "";
            if (ownerUri.isEmpty()) {
                throw new IllegalStateException("owner rgvpn:// link not found in installer output");
            }
            success(ownerUri);
        } catch (InterruptedException e) {
            if (!cancelled) {
                error("Установка прервана");
            } else {
                error("Установка отменена");
            }
        } catch (Throwable e) {
            // After a cancel no error is reported, since failures then usually stem from the
            // disconnect; otherwise the service journal is logged while the session may still be
            // connected, then the message or, when absent, toString.
            if (!cancelled) {
                logJournal(currentSession);
                error(e.getMessage() == null ? e.toString() : e.getMessage());
            }
        } finally {
            // Uses the local session, so cleanup also runs when connect failed; the rm then throws
            // on the unconnected session and is ignored.
            if (currentSession != null) {
                try {
                    execSimple(currentSession, "rm -f " + remoteScript);
                } catch (Throwable ignored) {
                }
                currentSession.disconnect();
            }
            session = null;
            exec = null;
        }
    }

    // Wraps a value in single quotes for the remote shell, escaping embedded quotes.
    static String shellQuote(String value) {
        // Example: it's becomes 'it'\''s'; a null value becomes 'null' through String.valueOf.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * Diagnostic only: every failure is swallowed so it never replaces the error being reported.
     */
    private void logJournal(Session sshSession) {
        if (sshSession == null || !sshSession.isConnected()) {
            return;
        }
        try {
            String journal = execCapture(sshSession, "journalctl -u rg-vpn-server -n 80 --no-pager");
            log("--- journalctl -u rg-vpn-server ---");
            for (String line : journal.split("\n")) {
                log(line);
            }
            log("--- end journal ---");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reads until read stops returning bytes, which happens once the remote command closes its
     * output; stderr is included through 2>&1.
     */
    private String execCapture(Session sshSession, String command) throws Exception {
        ChannelExec channel = (ChannelExec) sshSession.openChannel("exec");
        channel.setCommand(command + " 2>&1");
        InputStream in = channel.getInputStream();
        channel.connect(10_000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        channel.disconnect();
        return out.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * Disconnects right after connect without reading output or exit status, so the command's
     * completion is not confirmed.
     */
    private void execSimple(Session sshSession, String command) throws Exception {
        ChannelExec channel = (ChannelExec) sshSession.openChannel("exec");
        channel.setCommand(command);
        channel.connect(10_000);
        channel.disconnect();
    }

    private void log(String line) {
        // Carriage returns are stripped so CRLF output leaves no stray characters; null and empty
        // lines are dropped and never reach the listener.
        String text = line == null ? "" : line.replace("\r", "");
        if (text.isEmpty()) {
            return;
        }
        main.post(() -> listener.onSshLog(text));
    }

    private void success(String ownerUri) {
        main.post(() -> listener.onSshSuccess(ownerUri));
    }

    private void error(String message) {
        main.post(() -> listener.onSshError(message));
    }

    /**
     * Pins live only in SharedPreferences under "pin_" plus the host string; add does nothing and
     * both getHostKey overloads return no keys, as JSch reads their length after an OK check.
     */
    private static final class PinnedHostKeys implements HostKeyRepository {
        private final Activity activity;
        private final Handler main = new Handler(Looper.getMainLooper());
        private final SharedPreferences prefs;

        PinnedHostKeys(Activity activity) {
            this.activity = activity;
            this.prefs = activity.getSharedPreferences("rgvpn_ssh", Activity.MODE_PRIVATE);
        }

        @Override
        public int check(String host, byte[] key) {
            // Order matters: a matching pin is OK, a different stored pin is CHANGED without
            // asking, and only a host with no pin reaches the dialog.
            String fp = fingerprint(key);
            String stored = prefs.getString("pin_" + host, "");
            if (stored.equals(fp)) {
                return HostKeyRepository.OK;
            }
            if (!stored.isEmpty()) {
                return HostKeyRepository.CHANGED;
            }
            if (confirm(host, fp)) {
                // Stored only after the user accepts, so later connections to this host skip the
                // dialog.
                prefs.edit().putString("pin_" + host, fp).apply();
                return HostKeyRepository.OK;
            }
            return HostKeyRepository.NOT_INCLUDED;
        }

        /**
         * Runs on the install thread and blocks up to 120 seconds on the dialog posted to the main
         * thread; every dialog exit counts the latch down. A finishing activity, timeout,
         * interrupt, cancel or negative button all leave trusted false.
         */
        private boolean confirm(String host, String fp) {
            final CountDownLatch latch = new CountDownLatch(1);
            // A one-element array lets the button lambda write a result that the latch makes
            // visible to the waiting thread.
            final boolean[] trusted = {false};
            main.post(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) {
                    latch.countDown();
                    return;
                }
                new AlertDialog.Builder(activity)
                        .setTitle("Новый SSH-сервер")
                        .setMessage("Хост: " + host + "\nОтпечаток ключа:\n" + fp + "\n\nДоверять этому серверу?")
                        .setPositiveButton("Доверять", (d, w) -> {
                            trusted[0] = true;
                            latch.countDown();
                        })
                        .setNegativeButton("Отмена", (d, w) -> latch.countDown())
                        .setOnCancelListener(d -> latch.countDown())
                        .show();
            });
            try {
                latch.await(120, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            return trusted[0];
        }

        private static String fingerprint(byte[] key) {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                // Format is "SHA256:" plus standard padded Base64 of the digest; NO_WRAP keeps it
                // on one line for comparison and display.
                return "SHA256:" + Base64.encodeToString(md.digest(key), Base64.NO_WRAP);
            } catch (Exception ignored) {
                return "SHA256:unknown";
            }
        }

        @Override
        public void add(HostKey hostkey, UserInfo ui) {
        }

        /**
         * Both overloads drop the whole pin for the host, whatever type or key is given.
         */
        @Override
        public void remove(String host, String type) {
            prefs.edit().remove("pin_" + host).apply();
        }

        @Override
        public void remove(String host, String type, byte[] key) {
            prefs.edit().remove("pin_" + host).apply();
        }

        @Override
        public String getKnownHostsRepositoryID() {
            return "rg-vpn-android";
        }

        @Override
        public HostKey[] getHostKey() {
            return new HostKey[0];
        }

        @Override
        public HostKey[] getHostKey(String host, String type) {
            return new HostKey[0];
        }
    }
}
