/*
 * Screen-level tests of MainActivity under Robolectric: layout direction and tab switching, the
 * duration controls and presets, the Veo prompt cards with their copy buttons, the settings page
 * links, and the update check against a throwaway local HTTP server. Tests find views by their
 * shown text through Host, click them, and then read back the whole screen as text, toasts from
 * ShadowToast, the clipboard, or the next started activity. The update tests depend on the
 * studio.update system property being set before the activity starts, so each run builds a new
 * activity.
 */
package com.caldarel.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Joins every text on screen with newlines so a test can look for a whole line with
     * contains().
     */
    private static String screen(MainActivity a) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : Host.texts(a.getWindow().getDecorView())) {
            sb.append(t.getText()).append('\n');
        }
        return sb.toString();
    }

    /**
     * Depth-first, parent before children, returning the first view of the type or null when the
     * tree has none.
     */
    private static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            T found = first(((android.view.ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void startsRightToLeftOnTheScriptTabAndSwitchesTabs() {
        MainActivity a = start();
        // The first child of the content frame is the layout the activity set, which carries the
        // direction.
        LinearLayout root = (LinearLayout) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(View.LAYOUT_DIRECTION_RTL, root.getLayoutDirection());
        assertTrue(screen(a).contains("عطيه السكريبت، وهو يوجّد ليك الفيديو"));
        Host.click(a, "توليد فيديو");
        assertTrue(screen(a).contains("وصف الفيديو اللي بغيتي"));
        Host.click(a, "مشاريعي");
        assertTrue(screen(a).contains("ما كاين حتى فيديو بعد. صايب أول فيديو من تبويب سكريبت."));
        Host.click(a, "إعدادات");
        assertTrue(screen(a).contains("يوسف Studio — النسخة 1.0"));
    }

    @Test
    public void optionsSetSecondsBySliderFieldAndPresets() {
        MainActivity a = start();
        EditText seconds = null;
        // The seconds field is found by its default value 60; if several fields showed 60 the last
        // one would win.
        for (TextView t : Host.texts(a.getWindow().getDecorView())) {
            if (t instanceof EditText && t.getText().toString().equals("60")) {
                seconds = (EditText) t;
            }
        }
        // Text that is not a number only raises a toast and leaves the duration as it was.
        seconds.setText("abc");
        Host.click(a, "طبّق");
        assertEquals("كتب عدد الثواني", ShadowToast.getTextOfLatestToast());
        // 2000 seconds is clamped to 900, shown as 15 minutes.
        seconds.setText("2000");
        Host.click(a, "طبّق");
        assertTrue(screen(a).contains("المدة: 15 دقيقة (900 ثانية)"));
        Host.click(a, "3 ثواني");
        assertTrue(screen(a).contains("المدة: 3 ثانية (3 ثانية)"));
        // The slider listener is called directly with progress 124, which the screen reports as
        // 125 seconds, so progress is offset by one from seconds.
        shadowOf(first(a.getWindow().getDecorView(), SeekBar.class)).getOnSeekBarChangeListener().onProgressChanged(first(a.getWindow().getDecorView(), SeekBar.class), 124, true);
        assertTrue(screen(a).contains("المدة: 2 دقيقة و5 ثانية (125 ثانية)"));
        // 125 seconds / 8 = 15.6, rounded up to 16 clips.
        assertTrue(screen(a).contains("Veo 3: غادي يتقسّم على 16 مشهد"));
        Host.click(a, "محلي");
        assertTrue(screen(a).contains("محلي: المشاهد والصوت كيتولدو في هاتفك"));
        Host.click(a, "x3");
        Host.click(a, "أفقي 16:9");
        // Both chips picked last share one fill colour, so the multiplier and aspect rows each
        // highlight their choice.
        assertEquals(0xFF8B5CF6, ((android.graphics.drawable.GradientDrawable) Host.find(a, "x3").getBackground()).getColor().getDefaultColor());
        assertEquals(0xFF8B5CF6, ((android.graphics.drawable.GradientDrawable) Host.find(a, "أفقي 16:9").getBackground()).getColor().getDefaultColor());
    }

    @Test
    public void veoGivesOneCardPerClipWithItsOwnCopyAndTheFlowPage() {
        MainActivity a = start();
        Host.click(a, "وجد ليا الفيديو");
        // With no script the button only warns; nothing is generated.
        assertEquals("لصق السكريبت أولًا", ShadowToast.getTextOfLatestToast());
        Host.click(a, "10 ثواني");
        first(a.getWindow().getDecorView(), EditText.class).setText("يوسف: أهلا بيكم\nالوالدة: مرحبا بيك أولدي");
        Host.click(a, "وجد ليا الفيديو");
        assertTrue(screen(a).contains("برومبتات Veo 3 جاهزة (2 مشهد)"));
        int n = 0;
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        for (TextView t : Host.texts(a.getWindow().getDecorView())) {
            if (t.getText().toString().equals("انسخ البرومبت")) {
                t.performClick();
                // Each copy button puts the prompt of its own clip on the clipboard, in screen
                // order, matching ScriptPlan for 10 seconds and the default 9:16 aspect.
                assertEquals(ScriptPlan.veoPrompts("يوسف: أهلا بيكم\nالوالدة: مرحبا بيك أولدي", 10, "9:16").get(n++),
                        cm.getPrimaryClip().getItemAt(0).getText().toString());
            }
        }
        // Ten seconds give two clips, so exactly two copy buttons are expected.
        assertEquals(2, n);
        Host.click(a, "افتح Google Flow");
        // The link leaves the app as an activity intent carrying the page URI.
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals("https://flow.google.com/", open.getDataString());
    }

    @Test
    public void settingsShowAboutAndOpenTheDownloadPage() {
        MainActivity a = start();
        Host.click(a, "إعدادات");
        assertTrue(screen(a).contains("التوليد كيكمل في الخلفية بإشعار"));
        Host.click(a, "تحقق من التحديث");
        assertEquals("https://video-app.example/", shadowOf(a).getNextStartedActivity().getDataString());
    }

    /**
     * Binds port 0 so the system picks a free port, answers the given JSON with status 200, and
     * points studio.update at it; the caller must stop the server.
     */
    private static HttpServer versionServer(String json) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/version.json", x -> {
            byte[] b = json.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        s.start();
        System.setProperty("studio.update", "http://127.0.0.1:" + s.getAddress().getPort() + "/version.json");
        return s;
    }

    /**
     * The check answers off the main thread, so this polls up to 100 times 20 ms, idling the main
     * looper each time, and returns null if no toast came.
     */
    private String toastAfterStart() throws Exception {
        start();
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void updateCheckToastsOnlyForANewerVersion() throws Exception {
        HttpServer s = versionServer("{\"versionCode\":2}");
        try {
            // versionCode 2 is expected to count as newer and raise the toast.
            assertEquals("كاينة نسخة جديدة في صفحة التحميل", toastAfterStart());
        } finally {
            s.stop(0);
        }
        // Reset so the earlier toast cannot stand in for the next result.
        ShadowToast.reset();
        s = versionServer("{\"versionCode\":1}");
        try {
            // versionCode 1 is expected not to count as newer, so no toast appears.
            assertNull(toastAfterStart());
        } finally {
            s.stop(0);
        }
        ShadowToast.reset();
        // Nothing listens on port 1, so the check fails; the expected result is silence, not a
        // toast or a crash.
        System.setProperty("studio.update", "http://127.0.0.1:1/version.json");
        assertNull(toastAfterStart());
        System.clearProperty("studio.update");
    }
}
