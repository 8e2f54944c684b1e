/*
 * Appends timestamped one-line entries to a log file in the app's files directory, and returns the
 * file's tail for display. init must run first; until then add and clear do nothing and read
 * returns "". One lock guards the shared file reference and every file access, so concurrent
 * entries never interleave. Trimming happens under the same lock as the write that triggered it.
 */
package com.talsatec.rgvpn;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Append-only diagnostic log written to {@code files/diagnostics.log} with an
 * HH:mm:ss.SSS timestamp.
 *
 * The file is bounded: once it grows past MAX_BYTES the oldest part is discarded,
 * keeping KEEP_BYTES of the newest content.
 */
final class DiagLog {
    private static final Object LOCK = new Object();
    private static File file;
    private static final long MAX_BYTES = 256L * 1024L;
    private static final long KEEP_BYTES = 128L * 1024L;
    private static final DateTimeFormatter TIME =
        DateTimeFormatter.ofPattern("HH:mm:ss.SSS", Locale.US);

    private DiagLog() {}

    static void init(Context context) {
        synchronized (LOCK) {
            if (file == null) {
                // The files directory comes from the application context, and later init calls
                // keep the first file.
                file = new File(context.getApplicationContext().getFilesDir(), "diagnostics.log");
            }
        }
    }

    static void add(String tag, String message) {
        // The timestamp and text are built outside the lock. CR and LF become spaces so that each
        // entry takes exactly one line, which read relies on when it drops a partial first line.
        String line = LocalTime.now().format(TIME) + " " + tag + " "
            + (message == null ? "" : message.replace('\r', ' ').replace('\n', ' ')) + "\n";
        synchronized (LOCK) {
            if (file == null) return;
            try (FileOutputStream out = new FileOutputStream(file, true)) {
                out.write(line.getBytes(StandardCharsets.UTF_8));
            } catch (Throwable ignored) {
                return;
            }
            // For example, if a write leaves the file at 262,200 bytes, trim keeps the last
            // 131,072 bytes starting at offset 131,128, moved forward past any continuation bytes.
            if (file.length() > MAX_BYTES) trim();
        }
    }

    /** Keeps only the newest KEEP_BYTES, cut at a UTF-8 character boundary. Lock is held. */
    private static void trim() {
        try {
            byte[] all;
            try (FileInputStream in = new FileInputStream(file)) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
                all = buf.toByteArray();
            }
            // The cut lands on a character boundary but not on a line boundary, so the kept text
            // may begin partway through an entry.
            int start = Math.max(0, all.length - (int) KEEP_BYTES);
            // Skip UTF-8 continuation bytes so the kept part starts on a whole character.
            while (start < all.length && (all[start] & 0xC0) == 0x80) start++;
            try (FileOutputStream out = new FileOutputStream(file, false)) {
                out.write(all, start, all.length - start);
            }
        } catch (Throwable ignored) {}
    }

    static String read() {
        synchronized (LOCK) {
            if (file == null || !file.exists()) return "";
            // Show at most the last KEEP_BYTES, skipping a truncated first line.
            try (FileInputStream in = new FileInputStream(file)) {
                // The skip loops because InputStream.skip may skip fewer bytes than asked, and a
                // non-positive result stops it early.
                long skip = Math.max(0, file.length() - KEEP_BYTES);
                long left = skip;
                while (left > 0) {
                    long k = in.skip(left);
                    if (k <= 0) break;
                    left -= k;
                }
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
                String text = buf.toString(StandardCharsets.UTF_8.name());
                if (skip > 0) {
                    int nl = text.indexOf('\n');
                    if (nl >= 0) text = text.substring(nl + 1);
                }
                return text;
            } catch (Throwable ignored) { return ""; }
        }
    }

    static void clear() {
        synchronized (LOCK) {
            // The next add recreates the file, because it opens the file in append mode.
            if (file != null) file.delete();
        }
    }
}
