/*
 * Serves files from the app's media directory read-only through content URIs. uriFor turns a file
 * into a URI whose path segments mirror its path under root/media, and openFile walks those
 * segments back from the context's files directory, so root must be that directory for the two to
 * match. The other provider operations do nothing.
 */
package com.caldarel.studio;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class ShareProvider extends ContentProvider {
    public static Uri uriFor(File root, File file) {
        File media = new File(root, "media");
        String path = file.getAbsolutePath();
        String mediaPath = media.getAbsolutePath();
        // A file outside media is addressed by its bare name alone, and empty segments produced by
        // separators are skipped.
        String relative = path.startsWith(mediaPath) ? path.substring(mediaPath.length()) : "/" + file.getName();
        Uri.Builder builder = new Uri.Builder().scheme("content").authority("com.caldarel.studio.share");
        for (String part : relative.split("/")) {
            if (!part.isEmpty()) {
                builder.appendPath(part);
            }
        }
        return builder.build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File media = new File(getContext().getFilesDir(), "media");
        File target = media;
        for (String part : uri.getPathSegments()) {
            target = new File(target, part);
        }
        try {
            // Only files inside the media directory may be served.
            String safeRoot = media.getCanonicalPath() + File.separator;
            if (!target.getCanonicalPath().startsWith(safeRoot) || !target.isFile()) {
                throw new FileNotFoundException(uri.toString());
            }
        } catch (IOException error) {
            throw new FileNotFoundException(uri.toString());
        }
        // The mode argument is ignored, so the descriptor is always read-only.
        return ParcelFileDescriptor.open(target, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI is reported as MP4 video.
        return "video/mp4";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
