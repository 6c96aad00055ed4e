// Start program: runs MainActivity under Robolectric in real time, prints the screen's text and writes
// target/screen.png when it changes, and takes remote keys or texts to click from standard input.
package com.lorrira.prism.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;
import com.lorrira.prism.prototypeviewer.MainActivity;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Advances Robolectric's paused main looper by the real time elapsed on each 50 ms pass, while a
 * daemon thread queues the non-blank stdin lines for handle. A line naming a KEYCODE_ constant is
 * sent as a down and an up key event, to the top shown dialog if there is one and otherwise to the
 * activity. Any other line clicks the first visible TextView with exactly that text, through its
 * AdapterView item or its nearest clickable ancestor. Each new player WebView that has a URL and a
 * client gets one onPageFinished call.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class RobolectricHost {
    private MainActivity activity;

    @Test
    public void run() throws Exception {
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String l; (l = in.readLine()) != null; ) if (!l.isBlank()) lines.add(l.strip());
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView finished = null;
        String shown = null;
        for (long t = System.nanoTime(); ; Thread.sleep(50)) {
            for (String l; (l = lines.poll()) != null; ) handle(l);
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - t));
            t = now;
            WebView web = activity.getPlayer();
            if (web != null && web != finished && web.getUrl() != null && shadowOf(web).getWebViewClient() != null) {
                finished = web;
                shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
            }
            Dialog dialog = dialog();
            String text = text(activity.getWindow().getDecorView()) + (dialog == null ? "" : "  -- dialog:\n" + text(dialog.getWindow().getDecorView()));
            if (!text.equals(shown)) {
                shown = text;
                System.out.print("---- screen\n" + text);
                System.out.println("(picture: " + picture(dialog) + ")");
            }
        }
    }

    private static String text(View root) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        StringBuilder text = new StringBuilder();
        for (View v : views) if (v instanceof TextView tv && tv.length() > 0) text.append("  ").append(tv.getText()).append('\n');
        return text.toString();
    }

    private Dialog dialog() {
        Dialog shown = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) shown = d;
        return shown;
    }

    private static void collect(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        out.add(v);
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
    }

    private void handle(String line) {
        Dialog dialog = dialog();
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + line);
        if (code != KeyEvent.KEYCODE_UNKNOWN) {
            for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                KeyEvent e = new KeyEvent(action, code);
                if (dialog != null) dialog.dispatchKeyEvent(e); else activity.dispatchKeyEvent(e);
            }
            return;
        }
        List<View> views = new ArrayList<>();
        if (dialog != null) collect(dialog.getWindow().getDecorView(), views);
        collect(activity.getWindow().getDecorView(), views);
        for (View v : views) {
            if (!(v instanceof TextView tv) || !line.equals(tv.getText().toString())) continue;
            for (View c = v; c != null; c = c.getParent() instanceof View p ? p : null) {
                if (c.getParent() instanceof AdapterView<?> list) {
                    int at = list.getPositionForView(c);
                    list.performItemClick(c, at, list.getItemIdAtPosition(at));
                    return;
                }
                if (c.isClickable()) {
                    c.performClick();
                    return;
                }
            }
        }
        System.out.println("(no key or clickable text: " + line + ")");
    }

    private String picture(Dialog dialog) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null) {
            View d = dialog.getWindow().getDecorView();
            canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}
