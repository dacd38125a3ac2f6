/*
 * Makes the local videos on the phone: one picture per scene (from a free image service that needs
 * no key, else drawn by LocalScenes), a slow camera move over each with a crossfade into the next,
 * H.264 from MediaCodec and a Moroccan Arabic voice from TextToSpeech as AAC, muxed into an mp4
 * under files/media that becomes a Store asset. run blocks, so it belongs on a worker thread.
 */
package com.caldarel.studio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One instance serves one run, since nothing resets its cancel flag; GenService makes a new Engine
 * per request. run blocks on the network, TextToSpeech and MediaCodec, so it is called from a
 * worker thread.
 */
public final class Engine {
    /**
     * Serializable so GenService can pass it as an Intent extra; run clamps seconds and outputs
     * before using them.
     */
    public static final class Request implements Serializable {
        public String projectId;
        public boolean video;
        public String aspect;
        public int seconds;
        public int outputs;
        public String script;
        public String prompt;
        /**
         * Only the first path is used, decoded once and shown as scene 0 in every output.
         */
        public List<String> ingredientPaths = new ArrayList<>();
        /**
         * Base seed: output o uses seed + o * 7919, and its scene i asks the image service for
         * that value plus i.
         */
        public long seed;
    }

    /**
     * Called on the thread that calls run; percent is 3 while the voice is made, then 5 to 95
     * spread over the outputs.
     */
    public interface Progress {
        void update(String message, int percent);
    }

    /** The image service's address; the studio.images property points it elsewhere. */
    static String imageService() {
        // Read on every call, so a property set later still takes effect; the tests point it at a
        // local server this way.
        return System.getProperty("studio.images", "https://image.pollinations.ai/prompt/");
    }

    /**
     * Ten milliseconds, in the microseconds that MediaCodec dequeue calls take.
     */
    private static final long TIMEOUT_US = 10_000;
    private final Context context;
    /**
     * Volatile because cancel comes from another thread; the loops see it at their next
     * checkCancel.
     */
    private volatile boolean cancelled;

    public Engine(Context context) {
        this.context = context;
    }

    public void cancel() {
        cancelled = true;
    }

    /** Makes every output and returns its assets; a cancel throws CancellationException. */
    public List<Store.Asset> run(Request r, Progress progress) throws Exception {
        // Both counts are clamped by Plan, so an out-of-range request still gives a bounded job.
        int outputs = Plan.clampOutputs(r.outputs);
        int seconds = ScriptPlan.clampSeconds(r.seconds);
        // A non-empty script wins over the prompt, and the chosen text drives both the scenes and
        // the speech.
        String text = r.script != null && !r.script.isEmpty() ? r.script : r.prompt;
        List<String> scenes = ScriptPlan.splitScenes(text, Plan.sceneCount(seconds, 0, false));
        // At least one scene is kept, so render divides seconds by a non-zero picture count and
        // always has a picture to draw.
        if (scenes.isEmpty()) {
            scenes.add("");
        }
        progress.update("كنسجّل الصوت…", 3);
        // The voice is made once and muxed into every output; null means the videos get no audio
        // track.
        Voice voice = voice(ScriptPlan.spokenText(text));
        File media = new File(context.getFilesDir(), "media");
        media.mkdirs();
        // This is the size asked of the image service; render takes its frame size from
        // Plan.sizeFor, and drawMoving scales each picture to cover that frame.
        int[] size = Plan.imageSizeFor(r.aspect);
        // A file that fails to decode gives null, and scene 0 then comes from picture like the
        // others.
        Bitmap ingredient = r.ingredientPaths.isEmpty() ? null : BitmapFactory.decodeFile(r.ingredientPaths.get(0));
        List<Store.Asset> made = new ArrayList<>();
        for (int o = 0; o < outputs; o++) {
            // Gives each output its own base seed: with seed 100, outputs get 100, 8019 and 15938.
            long seed = r.seed + o * 7919L;
            // Percent at the start of output o: with two outputs, 5 and then 50.
            progress.update("كنجيب الصور " + (o + 1) + "/" + outputs + "…", 5 + 90 * o / outputs);
            List<Bitmap> pictures = new ArrayList<>();
            for (int i = 0; i < scenes.size(); i++) {
                // Checked before each download, so a cancel does not wait for the remaining
                // pictures.
                checkCancel();
                pictures.add(i == 0 && ingredient != null ? ingredient : picture(scenes.get(i), size[0], size[1], seed, i));
            }
            // The output index keeps the names of outputs made in the same millisecond apart.
            File out = new File(media, "video-" + System.currentTimeMillis() + "-" + o + ".mp4");
            try {
                render(r.aspect, seconds, pictures, voice, out, o, outputs, progress);
            } catch (Exception e) {
                out.delete();
                throw e;
            }
            // The asset is recorded only after its mp4 is complete; addAsset also writes
            // store.json and throws if that write fails.
            made.add(Store.get(context).addAsset(r.projectId, out.getPath(), r.prompt, r.script, r.aspect, seconds));
        }
        return made;
    }

    private void checkCancel() {
        if (cancelled) {
            throw new CancellationException();
        }
    }

    /**
     * Asks the image service for one scene and falls back to LocalScenes on any exception or
     * undecodable reply, so a picture is always returned.
     */
    private static Bitmap picture(String scene, int width, int height, long seed, int index) {
        try {
            // URLEncoder writes spaces as plus signs, which stay literal in a path, so they become
            // %20; seed + index differs per scene, so seed 8019 at scene 2 asks for 8021.
            String url = imageService() + URLEncoder.encode(scene, "UTF-8").replace("+", "%20")
                    + "?width=" + width + "&height=" + height + "&seed=" + (seed + index) + "&nologo=true";
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(60000);
            // An HTTP error status makes getInputStream throw, which lands in the catch below.
            try (InputStream in = c.getInputStream()) {
                Bitmap b = BitmapFactory.decodeStream(in);
                // decodeStream gives null for a body that is not an image, and that case also
                // falls through to local drawing.
                if (b != null) {
                    return b;
                }
            } finally {
                c.disconnect();
            }
        } catch (Exception ignored) {
            // Offline or a failing service: the picture is drawn on the phone instead.
        }
        // LocalScenes gets the same seed and scene index that the request used.
        return LocalScenes.draw(width, height, seed, index);
    }

    /**
     * Encodes the pictures as H.264 frames into out, muxing the voice alongside; every scene gets
     * an equal share of the time.
     */
    private void render(String aspect, int seconds, List<Bitmap> pictures, Voice voice, File out,
                        int output, int outputs, Progress progress) throws Exception {
        int[] size = Plan.sizeFor(aspect);
        int w = size[0], h = size[1];
        int fps = Plan.fpsFor(seconds);
        int total = Plan.totalFrames(seconds);
        int n = pictures.size();
        // The semi-planar colour format matches the NV12 layout that toNv12 writes; a key frame is
        // requested every 2 seconds.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, Plan.bitrateFor(w, h));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaMuxer muxer = null;
        try {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            // The muxer is created here but is started only in drain, once the encoder reports its
            // output format.
            muxer = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Frame, pixel and YUV buffers are allocated once and reused for every frame; yuv
            // holds a full-size Y plane plus a half-size interleaved chroma plane, 1.5 bytes per
            // pixel.
            Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(frame);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            int[] argb = new int[w * h];
            byte[] yuv = new byte[w * h * 3 / 2];
            // A one-element array so that drain can keep the video track index across calls; it
            // stays -1 until the muxer starts.
            int[] track = {-1};
            // Seconds per scene: 3 seconds over 2 pictures gives 1.5.
            double span = seconds / (double) n;
            // Takes total + 1 input steps, frames 0 to total - 1 and then an empty end-of-stream
            // buffer; i advances only when an input buffer was free.
            for (int i = 0; i <= total; ) {
                checkCancel();
                int in = encoder.dequeueInputBuffer(TIMEOUT_US);
                if (in >= 0) {
                    // Microseconds from the frame index: frame 45 at 30 fps is 1,500,000.
                    long pts = i * 1_000_000L / fps;
                    if (i == total) {
                        encoder.queueInputBuffer(in, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    } else {
                        double t = i / (double) fps;
                        // local is how far into its scene the frame lies, 0 to 1: at t 2.0 with
                        // span 1.5, scene 1 gives (2.0 - 1.5) / 1.5 = 0.33.
                        int scene = Plan.sceneAt(i / (double) total, n);
                        double local = (t - scene * span) / span;
                        // The alpha is reset because the previous frame's crossfade may have left
                        // it lowered.
                        paint.setAlpha(255);
                        drawMoving(canvas, pictures.get(scene), w, h, local, scene, paint);
                        // The fade lasts half a scene but never more than one second.
                        float alpha = Plan.crossfadeAlpha(t, seconds, n, Math.min(1.0, span / 2));
                        if (alpha > 0) {
                            paint.setAlpha(Math.round(alpha * 255));
                            // The previous picture is drawn on top with camera time 1 + local, so
                            // its move carries on from where it ended instead of jumping back.
                            drawMoving(canvas, pictures.get(scene - 1), w, h, 1 + local, scene - 1, paint);
                        }
                        frame.getPixels(argb, 0, w, 0, 0, w, h);
                        toNv12(argb, yuv, w, h);
                        ByteBuffer buffer = encoder.getInputBuffer(in);
                        buffer.clear();
                        buffer.put(yuv);
                        encoder.queueInputBuffer(in, 0, yuv.length, pts, 0);
                        // Progress goes out once per second of video; output 0 of 2 at the halfway
                        // point gives 5 + 90 * 0.5 / 2 = 27.
                        if (i % fps == 0) {
                            progress.update("كنركّب الفيديو " + (output + 1) + "/" + outputs,
                                    5 + (int) (90 * (output + i / (double) total) / outputs));
                        }
                    }
                    i++;
                }
                // Drains after every attempt so that output buffers free up for new input; once
                // the end is queued, drain waits for the encoder's final buffer.
                drain(encoder, muxer, track, voice, i > total);
            }
            // Reached only after a complete drain; the finally releases the encoder and the muxer
            // on every path, including a cancel.
            muxer.stop();
        } finally {
            encoder.release();
            if (muxer != null) {
                muxer.release();
            }
        }
    }

    /** The picture covers the frame, zooming in slowly and drifting sideways, alternately by scene. */
    private static void drawMoving(Canvas canvas, Bitmap picture, int w, int h, double t, int scene, Paint paint) {
        // cover is the smallest scale that fills both dimensions: a 1024x1024 picture in a
        // 720x1280 frame gives max(0.70, 1.25) = 1.25.
        float cover = Math.max(w / (float) picture.getWidth(), h / (float) picture.getHeight());
        // The zoom grows from 1.08 to 1.20 times cover as t goes from 0 to 1; the extra 8% leaves
        // at least 4% of the width overhanging each side.
        float scale = cover * (1.08f + 0.12f * (float) t);
        // Drift spans 3% of the width and is zero at t 0.5; at w 720 an even scene moves right
        // from -10.8 to +10.8 pixels, and an odd scene moves left.
        float drift = (scene % 2 == 0 ? 1 : -1) * 0.03f * w * (float) (t - 0.5);
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        // Centres the scaled picture, then shifts it sideways by the drift.
        m.postTranslate((w - picture.getWidth() * scale) / 2f + drift, (h - picture.getHeight() * scale) / 2f);
        canvas.drawBitmap(picture, m, paint);
    }

    /** BT.601 limited range: the Y plane, then U and V interleaved per 2x2 block. */
    private static void toNv12(int[] argb, byte[] yuv, int w, int h) {
        // The chroma plane starts right after the w * h luma bytes.
        int uv = w * h;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                // Integer BT.601 weights scaled by 256, plus 128 to round, then offset by 16:
                // white (255, 255, 255) gives 219 + 16 = 235.
                yuv[y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma comes from the top-left pixel of each 2x2 block, not from an average of
                // the four.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    // Chroma row y / 2 holds w bytes, with U at even x and V right after it, so
                    // one pair serves two columns.
                    int at = uv + (y / 2) * w + x;
                    // For grey pixels the U and V weight sums are 0, so both come out at 128.
                    yuv[at] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[at + 1] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }

    /** Writes what the encoder has ready; the first format starts the muxer with the voice's track. */
    private static void drain(MediaCodec encoder, MediaMuxer muxer, int[] track, Voice voice, boolean end) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Before the end, drain returns at the first empty poll; at the end, it polls with a
        // timeout and stops after 500 empty polls, about 5 seconds.
        for (int idle = 0; idle < 500; ) {
            int o = encoder.dequeueOutputBuffer(info, end ? TIMEOUT_US : 0);
            if (o == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!end) {
                    return;
                }
                idle++;
            } else if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // MediaMuxer takes tracks only before start, so the audio track is added in the
                // same step, and the whole voice is written right after start.
                track[0] = muxer.addTrack(encoder.getOutputFormat());
                int audio = voice != null ? muxer.addTrack(voice.format) : -1;
                muxer.start();
                if (voice != null) {
                    voice.writeTo(muxer, audio);
                }
            } else if (o >= 0) {
                ByteBuffer data = encoder.getOutputBuffer(o);
                // Codec config data is skipped because the output format, already added as the
                // track, carries it.
                boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                // track[0] >= 0 guards against samples that arrive before the format and so have
                // no track.
                if (!config && info.size > 0 && track[0] >= 0) {
                    data.position(info.offset);
                    data.limit(info.offset + info.size);
                    muxer.writeSampleData(track[0], data, info);
                }
                // Every output buffer is released, written or not, so the encoder does not run out
                // of them.
                encoder.releaseOutputBuffer(o, false);
                // End of stream ends this drain, and the render loop too, since i is then past
                // total.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /** The spoken script as AAC samples, kept in memory to go into every output. */
    private static final class Voice {
        /**
         * The encoder's output format, used to add the audio track; it is set once the encoder
         * reports it.
         */
        MediaFormat format;
        /**
         * samples and times are parallel lists: times.get(i) is the presentation time of
         * samples.get(i), in microseconds.
         */
        final List<byte[]> samples = new ArrayList<>();
        final List<Long> times = new ArrayList<>();

        /**
         * Writes every sample in order and marks each as a key frame; drain calls it once per
         * output, right after the muxer starts.
         */
        void writeTo(MediaMuxer muxer, int track) {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            for (int i = 0; i < samples.size(); i++) {
                byte[] s = samples.get(i);
                info.set(0, s.length, times.get(i), MediaCodec.BUFFER_FLAG_KEY_FRAME);
                muxer.writeSampleData(track, ByteBuffer.wrap(s), info);
            }
        }
    }

    /** Speaks the text into WAV files in Moroccan Arabic and encodes it; null when there is no voice. */
    private Voice voice(String text) throws Exception {
        // Blank text gives no voice rather than an error, and the video is then made without
        // audio.
        if (text.trim().isEmpty()) {
            return null;
        }
        CountDownLatch ready = new CountDownLatch(1);
        // Starts as ERROR, so a timeout on the init callback reads as failure.
        int[] status = {TextToSpeech.ERROR};
        TextToSpeech tts = new TextToSpeech(context, s -> {
            status[0] = s;
            ready.countDown();
        });
        List<File> parts = new ArrayList<>();
        try {
            // TextToSpeech initialises asynchronously; up to 10 seconds are allowed, and a failure
            // means a silent video, not an error.
            if (!ready.await(10, TimeUnit.SECONDS) || status[0] != TextToSpeech.SUCCESS) {
                return null;
            }
            tts.setLanguage(new Locale("ar", "MA"));
            // Each synthesis call takes at most this many characters, kept 100 under the engine's
            // limit.
            int max = TextToSpeech.getMaxSpeechInputLength() - 100;
            for (String rest = text; !rest.isEmpty(); ) {
                // Cuts at the last newline or space at or before max: with max 3900 and a space at
                // 3850, the first part is 3850 characters long.
                int cut = rest.length() <= max ? rest.length() : Math.max(rest.lastIndexOf('\n', max), rest.lastIndexOf(' ', max));
                // With no break point (-1) or one at index 0, a cut of 0 would leave rest
                // unchanged, so the text is cut hard at max instead.
                if (cut <= 0) {
                    cut = Math.min(max, rest.length());
                }
                // nanoTime keeps part names apart, and every part is listed before it is written
                // so the finally deletes it.
                File part = new File(context.getCacheDir(), "voice-" + System.nanoTime() + ".wav");
                parts.add(part);
                // A fresh latch and listener for each part; onError also releases the latch, so a
                // failed utterance does not wait the full 120 seconds.
                CountDownLatch done = new CountDownLatch(1);
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override public void onStart(String id) {}
                    @Override public void onDone(String id) { done.countDown(); }
                    @Override public void onError(String id) { done.countDown(); }
                });
                // Any part that fails to queue, or does not finish within 120 seconds, drops the
                // whole voice.
                if (tts.synthesizeToFile(rest.substring(0, cut), null, part, part.getName()) != TextToSpeech.SUCCESS
                        || !done.await(120, TimeUnit.SECONDS)) {
                    return null;
                }
                // A cancel between parts throws out of voice, and the finally still shuts the
                // engine down and deletes the parts.
                checkCancel();
                // trim drops the space or newline at which the cut stopped.
                rest = rest.substring(cut).trim();
            }
            return encodeAac(parts);
        } finally {
            // Runs on every return, including the nulls above, so no WAV part outlives the call.
            tts.shutdown();
            for (File part : parts) {
                part.delete();
            }
        }
    }

    /** Joins the 16-bit PCM of the WAV parts and encodes it as AAC; null when a part is no such WAV. */
    private static Voice encodeAac(List<File> wavs) throws Exception {
        // All the PCM is joined in memory first and then fed to a single AAC encoder.
        java.io.ByteArrayOutputStream pcm = new java.io.ByteArrayOutputStream();
        int rate = 0, channels = 0;
        for (File wav : wavs) {
            // Each WAV is read whole and parsed little-endian.
            ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            // The tags at offsets 0 and 8 must match the WAV header, or no voice is made.
            if (b.remaining() < 12 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) {
                return null;
            }
            // Walks the chunks after the 12-byte header; each is an 8-byte id and length followed
            // by its body.
            for (int at = 12; at + 8 <= b.limit(); ) {
                int id = b.getInt(at), len = b.getInt(at + 4);
                // This chunk gives channels at +10, rate at +12 and bits per sample at +22; only
                // 16-bit data passes, and the last part's values apply to all the joined PCM.
                if (id == 0x20746d66) {
                    channels = b.getShort(at + 10);
                    rate = b.getInt(at + 12);
                    if (b.getShort(at + 22) != 16) {
                        return null;
                    }
                } else if (id == 0x61746164) {
                    // Sample data is clipped to the end of the file when its declared length runs
                    // past it.
                    pcm.write(b.array(), at + 8, Math.min(len, b.limit() - at - 8));
                }
                // Bodies are padded to an even length: a 7-byte chunk moves at forward by 8 + 7 +
                // 1 = 16.
                at += 8 + len + (len & 1);
            }
        }
        if (rate <= 0 || channels <= 0 || pcm.size() == 0) {
            return null;
        }
        byte[] data = pcm.toByteArray();
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
        MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        Voice voice = new Voice();
        try {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // One frame is one 16-bit sample per channel, 4 bytes in stereo; each input holds
            // whole frames only.
            int frameBytes = 2 * channels;
            boolean inputDone = false;
            for (int at = 0, idle = 0; idle < 500; ) {
                if (!inputDone) {
                    int in = encoder.dequeueInputBuffer(TIMEOUT_US);
                    if (in >= 0) {
                        ByteBuffer buffer = encoder.getInputBuffer(in);
                        buffer.clear();
                        int n = Math.min(buffer.remaining() / frameBytes * frameBytes, data.length - at);
                        buffer.put(data, at, n);
                        // Time from the frames fed so far: 44100 bytes of mono at 22050 Hz is
                        // 22050 frames, or 1,000,000 microseconds.
                        long pts = (at / frameBytes) * 1_000_000L / rate;
                        at += n;
                        inputDone = at >= data.length;
                        encoder.queueInputBuffer(in, 0, n, pts, inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    }
                }
                int o = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    voice.format = encoder.getOutputFormat();
                } else if (o >= 0) {
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        ByteBuffer out = encoder.getOutputBuffer(o);
                        // Copied out because the codec reuses the buffer once it is released.
                        byte[] sample = new byte[info.size];
                        out.position(info.offset);
                        out.get(sample);
                        voice.samples.add(sample);
                        voice.times.add(info.presentationTimeUs);
                    }
                    encoder.releaseOutputBuffer(o, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                } else if (inputDone) {
                    idle++;
                }
            }
        } finally {
            encoder.release();
        }
        // No format or no samples means no usable audio, so the caller gets null.
        return voice.format != null && !voice.samples.isEmpty() ? voice : null;
    }
}
