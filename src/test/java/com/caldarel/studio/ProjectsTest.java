/*
 * An end-to-end run of the local generator that follows one made video through the projects list:
 * it is saved with its prompt, survives a reload of store.json, is shown as a card, opens in the
 * preview, and on delete loses both its file and its store entry. Host.serve drives GenService
 * until the single result broadcast arrives.
 */
package com.caldarel.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProjectsTest {
    @Test
    public void madeVideoIsListedKeptOpenedAndDeleted() throws Exception {
        // A loopback address on port 1 for images; the run is still expected to finish with one
        // asset.
        System.setProperty("studio.images", "http://127.0.0.1:1/prompt/");
        Host.codecs();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.click(a, "محلي");
        Host.click(a, "توليد فيديو");
        // Local mode, the video tab and the 3-second preset set the length the card shows later.
        Host.click(a, "3 ثواني");
        for (TextView t : Host.texts(a.getWindow().getDecorView())) {
            // Every still-empty field gets the prompt, so the test needs no knowledge of which
            // field is which.
            if (t instanceof EditText && t.getText().length() == 0) {
                t.setText("موتور فدرب قديم");
            }
        }
        Host.click(a, "وجد ليا الفيديو");
        // Waits for one DONE or ERROR broadcast and reads the asset id it carries.
        Store.Asset made = Store.get(a).asset(Host.serve(a, 1).get(0).getStringExtra("assetIds"));
        // Cleared so later tests in the same JVM do not inherit the address.
        System.clearProperty("studio.images");

        // A fresh Store read from disk proves the asset was written, not just kept in memory.
        Store reread = new Store(new File(a.getFilesDir(), "store.json"));
        assertEquals(made.path, reread.assets.get(0).path);
        assertEquals("موتور فدرب قديم", reread.assets.get(0).prompt);
        assertNull(reread.asset("no-such-id"));

        Host.click(a, "مشاريعي");
        Host.find(a, "موتور فدرب قديم");
        // The card label joins the default 9:16 aspect with the 3 seconds chosen above.
        Host.find(a, "9:16 • 3 ثانية");
        Host.click(a, "شوف");
        Host.find(a, "معاينة الفيديو — شوفو قبل ما تحمّلو");
        Host.click(a, "مشاريعي");
        Host.click(a, "حذف");
        Host.find(a, "ما كاين حتى فيديو بعد. صايب أول فيديو من تبويب سكريبت.");
        // Deleting removes the video file itself and leaves an empty store on disk.
        assertFalse(new File(made.path).exists());
        assertEquals(0, new Store(new File(a.getFilesDir(), "store.json")).assets.size());
    }
}
