/*
 * Checks the content provider that shares made videos: a file under files/media gets a content URI
 * under the share authority, reading that URI returns the file's bytes, and a path that climbs out
 * of the media folder or names a missing file is refused with FileNotFoundException.
 */
package com.caldarel.studio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareProviderTest {
    @Test
    public void servesMediaFilesOnlyThroughTheirUris() throws Exception {
        // Registers the provider under the authority that its URIs use, so the resolver can reach
        // it.
        Robolectric.setupContentProvider(ShareProvider.class, "com.caldarel.studio.share");
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        File video = new File(files, "media/clip/a.mp4");
        video.getParentFile().mkdirs();
        Files.write(video.toPath(), new byte[]{1, 2, 3});
        Uri uri = ShareProvider.uriFor(files, video);
        // The media folder is dropped from the URI, so media/clip/a.mp4 becomes clip/a.mp4.
        assertEquals("content://com.caldarel.studio.share/clip/a.mp4", uri.toString());
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(new byte[]{1, 2, 3}, in.readAllBytes());
        }
        // store.json really exists one level above media, so the refusal below cannot come from a
        // missing file.
        Files.write(new File(files, "store.json").toPath(), new byte[]{9});
        // The encoded ../ would reach store.json; the provider must refuse it rather than serve
        // it.
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(Uri.parse("content://com.caldarel.studio.share/..%2Fstore.json")));
        // A path inside the media folder that names no file is refused the same way.
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(Uri.parse("content://com.caldarel.studio.share/clip/missing.mp4")));
    }
}
