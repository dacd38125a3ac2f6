/*
 * Robolectric tests that drive MainActivity through its visible labels, let Host.serve run the
 * queued generation, and check the outcome in Store, on disk and in the started intents. A local
 * ImageServer stands in for the image service through the studio.images property, so its served
 * count shows which scenes came from the network. Host.codecs runs before the activity is built,
 * and each test first clicks the same control. The last test draws a LocalScenes picture with
 * native graphics and checks the shape of its palms.
 */
package com.caldarel.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import imageservice.ImageServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class GenerationTest {
    /**
     * Counts every picture it serves in served.
     */
    private ImageServer images;
    private MainActivity activity;
    /**
     * The request captured by generateScript, kept so a later test can compare it with a
     * regenerated one.
     */
    private Engine.Request sent;

    @Before
    public void start() throws Exception {
        // Port 0 lets the server pick a free port, which port() reads back.
        images = new ImageServer(0);
        // Points Engine.imageService at the local server; stop clears the property again.
        System.setProperty("studio.images", "http://127.0.0.1:" + images.port() + "/prompt/");
        Host.codecs();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.click(activity, "محلي");
    }

    @After
    public void stop() {
        images.stop();
        System.clearProperty("studio.images");
    }

    /**
     * Sets seconds in the EditText whose text is 60, applies it, then clicks the button whose
     * label is the output count, such as x2.
     */
    private void options(String seconds, String outputs) {
        for (TextView t : Host.texts(activity.getWindow().getDecorView())) {
            if (t instanceof EditText && t.getText().toString().equals("60")) {
                t.setText(seconds);
            }
        }
        Host.click(activity, "طبّق");
        Host.click(activity, outputs);
    }

    /**
     * Fills the first empty EditText that has a hint, which is where the script or prompt goes.
     */
    private void type(String text) {
        for (TextView t : Host.texts(activity.getWindow().getDecorView())) {
            if (t instanceof EditText && t.getHint() != null && t.getText().length() == 0) {
                t.setText(text);
                return;
            }
        }
    }

    @Test
    public void scriptWithTwoOutputsGivesTwoVideosAndPreviewsTheFirst() throws Exception {
        // Three seconds and two outputs keep the encode short while still producing more than one
        // file.
        options("3", "x2");
        type("يوسف: أهلا بيكم في مراكش\nالوالدة: مرحبا بيك أولدي");
        Host.click(activity, "وجد ليا الفيديو");
        // Runs the queued service work until one end broadcast arrives; the assertion shows its
        // message on failure.
        List<Intent> ends = Host.serve(activity, 1);
        assertEquals(ends.get(0).getStringExtra("message"), "com.caldarel.studio.DONE", ends.get(0).getAction());
        String[] ids = ends.get(0).getStringExtra("assetIds").split(",");
        assertEquals(2, ids.length);
        for (String id : ids) {
            Store.Asset a = Store.get(activity).asset(id);
            assertTrue(new File(a.path).length() > 0);
            assertEquals(3, a.seconds);
        }
        // At least four pictures across the two outputs must have come from the local server.
        assertTrue("pictures come from the image service", images.served.get() >= 4);
        assertNotNull(Host.find(activity, "معاينة الفيديو — شوفو قبل ما تحمّلو"));
        assertNotNull(Host.find(activity, "وجد الفيديو"));
    }

    private Store.Asset generateScript() throws Exception {
        options("3", "x1");
        type("يوسف: أهلا بيكم في مراكش\nالوالدة: مرحبا بيك أولدي");
        Host.click(activity, "وجد ليا الفيديو");
        // Peeks at the started service's request before it runs and keeps it in sent.
        sent = (Engine.Request) shadowOf(activity.getApplication()).peekNextStartedService().getSerializableExtra("request");
        // One output gives a single id, with no comma to split.
        String id = Host.serve(activity, 1).get(0).getStringExtra("assetIds");
        return Store.get(activity).asset(id);
    }

    @Test
    public void promptWithPickedImageUsesItForTheFirstScene() throws Exception {
        Host.click(activity, "توليد فيديو");
        Host.click(activity, "＋ رفع صورة (اختيارية)");
        // The pick button must ask for content through ACTION_GET_CONTENT.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri picked = Uri.parse("content://gallery/1");
        byte[] png = Files.readAllBytes(new File(getClass().getResource("/picked.png").toURI()).toPath());
        // The fake content URI serves the PNG bytes; the activity then receives that URI as the
        // pick result.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new java.io.ByteArrayInputStream(png));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Host.find(activity, "✓ الصورة مختارة — بدّلها");
        options("3", "x1");
        type("راجل كيسوق موتور فمراكش");
        Host.click(activity, "وجد ليا الفيديو");
        Engine.Request r = (Engine.Request) shadowOf(activity.getApplication()).peekNextStartedService().getSerializableExtra("request");
        File upload = new File(r.ingredientPaths.get(0));
        // The picked image is copied under files/uploads, byte for byte, and that path goes into
        // the request.
        assertEquals(new File(activity.getFilesDir(), "uploads"), upload.getParentFile());
        assertTrue(java.util.Arrays.equals(png, Files.readAllBytes(upload.toPath())));
        assertEquals("com.caldarel.studio.DONE", Host.serve(activity, 1).get(0).getAction());
        // Only the second scene is downloaded, because the picked image stands in for the first.
        assertEquals("the picked image stands for the first of two scenes", 1, images.served.get());
    }

    @Test
    public void previewDownloadsSharesRegeneratesAndDeletes() throws Exception {
        Store.Asset a = generateScript();
        byte[] video = Files.readAllBytes(new File(a.path).toPath());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Captures whatever the download writes to the first inserted video row.
        shadowOf(activity.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1), saved);
        Host.click(activity, "تحميل");
        assertTrue(java.util.Arrays.equals(video, saved.toByteArray()));
        // The saved copy must equal the mp4 and land in the relative path Movies/YousefStudio.
        assertEquals("Movies/YousefStudio", shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Video.Media.RELATIVE_PATH));

        Host.click(activity, "صيفط لتيك توك");
        // Sharing targets one app package and carries the ShareProvider URI for the asset's file.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.zhiliaoapp.musically", share.getPackage());
        assertEquals(ShareProvider.uriFor(activity.getFilesDir(), new File(a.path)), share.getParcelableExtra(Intent.EXTRA_STREAM));

        long seed = sent.seed;
        Host.click(activity, "عاود ولّد");
        // Regenerating resends the same script with a new seed.
        Engine.Request again = (Engine.Request) shadowOf(activity.getApplication()).getNextStartedService().getSerializableExtra("request");
        assertEquals(sent.script, again.script);
        assertNotEquals(seed, again.seed);

        Host.click(activity, "حذف");
        assertEquals(null, Store.get(activity).asset(a.id));
        // Deleting removes both the Store entry and the mp4.
        assertTrue(!new File(a.path).exists());
    }

    @Test
    public void stopKeepsNoAsset() throws Exception {
        // Sixty seconds makes for a long run, during which serve's callback clicks the stop
        // button.
        options("60", "x1");
        type("يوسف: أهلا بيكم في مراكش");
        Host.click(activity, "وجد ليا الفيديو");
        Intent end = Host.serve(activity, 1, () -> Host.find(activity, "وقف").performClick()).get(0);
        assertEquals("com.caldarel.studio.ERROR", end.getAction());
        assertTrue(Store.get(activity).assets.isEmpty());
        // A stopped run must leave no asset and no partial file in the media directory.
        assertEquals(0, new File(activity.getFilesDir(), "media").list().length);
    }

    @Test
    public void withTheImageServiceDownScenesAreDrawnHere() throws Exception {
        // With the server stopped, every download fails, so LocalScenes draws every scene.
        images.stop();
        Store.Asset a = generateScript();
        assertTrue(new File(a.path).length() > 0);
        assertEquals(0, images.served.get());
    }

    /** Palette 3 leaves only the palms near black above the ground, and its ground fades slowly. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eachPalmCrownSpreadsToBothSidesOfItsTrunk() {
        // Seed 3, scene 0, at 120 by 200 pixels.
        int w = 120, h = 200;
        Bitmap scene = LocalScenes.draw(w, h, 3, 0);
        int trunks = 0;
        for (int x = 1; x < w; x++) {
            // Counts the left edge of each dark run in row 170, 85% of the height, as one trunk.
            if (!dark(scene, x, h * 85 / 100) || dark(scene, x - 1, h * 85 / 100)) continue;
            trunks++;
            boolean left = false, right = false;
            // Above row 156, a crown must have dark pixels 12 to 19 columns away on both sides of
            // its trunk.
            for (int y = 0; y < h * 78 / 100; y++) {
                for (int dx = w / 10; dx < w / 5; dx++) {
                    left |= x - dx >= 0 && dark(scene, x - dx, y);
                    right |= x + dx < w && dark(scene, x + dx, y);
                }
            }
            assertTrue("palm at " + x, left && right);
        }
        // Exactly three trunks are expected in that row.
        assertEquals(3, trunks);
    }

    /**
     * A pixel counts as dark when all three channels are below 24.
     */
    private static boolean dark(Bitmap b, int x, int y) {
        int p = b.getPixel(x, y);
        return Color.red(p) < 24 && Color.green(p) < 24 && Color.blue(p) < 24;
    }
}
