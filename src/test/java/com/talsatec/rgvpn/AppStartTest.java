package com.talsatec.rgvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Starts the app as Android does and saves a screenshot of each tab to target/screens/. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    static List<Button> buttons(View view, List<Button> out) {
        if (view instanceof Button) out.add((Button) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) buttons(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    static Button button(View root, String text) {
        for (Button b : buttons(root, new ArrayList<>())) if (text.contentEquals(b.getText())) return b;
        throw new AssertionError("no button " + text);
    }

    @Test
    public void startsWithFourTabs() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(RuntimeEnvironment.getApplication() instanceof RgVpnApp);
        View root = activity.getWindow().getDecorView();
        File dir = new File("target/screens");
        dir.mkdirs();
        String[] tabs = {"VPN", "Сервер", "Установить", "Ещё"};
        for (String tab : tabs) {
            button(root, tab).performClick();
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File(dir, tab + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        assertEquals(4, dir.listFiles((d, name) -> name.endsWith(".png")).length);
    }

    @Test
    public void uncaughtExceptionWritesCrashEntry() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Thread thread = new Thread(() -> { throw new IllegalStateException("boom"); }, "worker");
        thread.start();
        thread.join();
        // DiagLog keeps the first files/diagnostics.log of the process, as on a device.
        String log = DiagLog.read();
        assertTrue(log, log.contains("CRASH worker: java.lang.IllegalStateException: boom"));
    }
}
