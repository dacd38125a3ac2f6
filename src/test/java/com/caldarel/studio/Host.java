/*
 * The host's part that a phone does and Robolectric leaves to the caller: codecs for the video and
 * voice encoders, delivering the services that the app starts, answering TextToSpeech's start,
 * and running the main looper while the worker goes on. Used by the Launcher and the tests.
 */
package com.caldarel.studio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowTextToSpeech;

final class Host {
    private Host() {}

    /** The device's encoders: each output buffer holds the head of its input frame. */
    static void codecs() {
        ShadowMediaCodec.CodecConfig.Codec head = (in, out) -> {
            ByteBuffer slice = in.duplicate();
            slice.limit(slice.position() + Math.min(in.remaining(), out.remaining()));
            out.put(slice);
        };
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(2_000_000, 2048, head));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(8192, 2048, head));
    }

    static List<Intent> serve(Activity activity, int results) throws InterruptedException {
        return serve(activity, results, null);
    }

    /**
     * Runs started GenService requests until as many DONE or ERROR broadcasts as asked went out;
     * onFrames runs once when the first video frames are reported.
     */
    static List<Intent> serve(Activity activity, int results, Runnable onFrames) throws InterruptedException {
        ServiceController<GenService> service = null;
        TextToSpeech answered = null;
        int startId = 0;
        List<Intent> ends = new ArrayList<>();
        android.content.IntentFilter f = new android.content.IntentFilter("com.caldarel.studio.DONE");
        f.addAction("com.caldarel.studio.ERROR");
        f.addAction("com.caldarel.studio.PROGRESS");
        Runnable[] hook = {onFrames};
        activity.getApplication().registerReceiver(new android.content.BroadcastReceiver() {
            @Override public void onReceive(android.content.Context c, Intent i) {
                if (!i.getAction().endsWith(".PROGRESS")) {
                    ends.add(i);
                } else if (hook[0] != null && i.getStringExtra("message").startsWith("كنركّب")) {
                    hook[0].run();
                    hook[0] = null;
                }
            }
        }, f, android.content.Context.RECEIVER_NOT_EXPORTED);
        long end = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < end) {
            Intent next = shadowOf(activity.getApplication()).getNextStartedService();
            if (next != null) {
                if (service == null) {
                    service = Robolectric.buildService(GenService.class, next).create();
                }
                service.withIntent(next).startCommand(0, ++startId);
            }
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            if (tts != null && tts != answered) {
                answered = tts;
                shadowOf(tts).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
                shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (ends.size() >= results) {
                return ends;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no result from GenService");
    }

    /** Every text on screen, in order. */
    static List<TextView> texts(View v) {
        List<TextView> out = new ArrayList<>();
        if (v instanceof TextView) {
            out.add((TextView) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    /** The first view whose text is s; fails when there is none. */
    static TextView find(Activity a, String s) {
        for (TextView t : texts(a.getWindow().getDecorView())) {
            if (t.getText().toString().equals(s)) {
                return t;
            }
        }
        throw new AssertionError("not on screen: " + s);
    }

    static void click(Activity a, String s) {
        find(a, s).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
