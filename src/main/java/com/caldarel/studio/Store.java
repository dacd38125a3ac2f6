/*
 * The app's projects and made videos, kept as JSON in store.json under the files directory so a
 * restarted app still lists them. Assets are listed newest first; their mp4 files live under
 * files/media, where ShareProvider serves them.
 */
package com.caldarel.studio;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A process-wide singleton whose lists are the working copy; each change rewrites the whole of
 * store.json.
 */
public final class Store {
    public static final class Project {
        public String id;
        public String title;
    }

    public static final class Asset {
        public String id;
        public String projectId;
        public String path;
        public String prompt;
        public String script;
        public String aspect;
        public int seconds;
    }

    /**
     * Replaced when a caller asks with a different files directory.
     */
    private static Store one;

    /**
     * Kept in insertion order, while assets are added at the front.
     */
    public final List<Project> projects = new CopyOnWriteArrayList<>();
    /** Read on the main thread while the engine adds from its worker, hence copy-on-write. */
    public final List<Asset> assets = new CopyOnWriteArrayList<>();
    private final File file;

    /** One Store per files directory, which on a phone is one per process. */
    public static synchronized Store get(Context context) {
        File f = new File(context.getFilesDir(), "store.json");
        // Comparing files makes a context with another files directory, such as a fresh test app,
        // load its own store.
        if (one == null || !one.file.equals(f)) {
            one = new Store(f);
        }
        return one;
    }

    /**
     * A missing file means an empty store; nothing is written until the first change.
     */
    Store(File file) {
        this.file = file;
        if (!file.isFile()) {
            return;
        }
        try {
            JSONObject root = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            JSONArray ps = root.optJSONArray("projects");
            for (int i = 0; ps != null && i < ps.length(); i++) {
                JSONObject o = ps.getJSONObject(i);
                Project p = new Project();
                // A project or asset without an id throws, and the catch below then empties both
                // lists.
                p.id = o.getString("id");
                p.title = o.optString("title");
                projects.add(p);
            }
            JSONArray as = root.optJSONArray("assets");
            for (int i = 0; as != null && i < as.length(); i++) {
                JSONObject o = as.getJSONObject(i);
                Asset a = new Asset();
                a.id = o.getString("id");
                // Keys that save left out because their value was null read back as null; aspect
                // falls back to 9:16 and seconds to 0.
                a.projectId = o.optString("projectId", null);
                a.path = o.optString("path");
                a.prompt = o.optString("prompt", null);
                a.script = o.optString("script", null);
                a.aspect = o.optString("aspect", "9:16");
                a.seconds = o.optInt("seconds");
                assets.add(a);
            }
        } catch (Exception e) {
            // A damaged file starts an empty store rather than stopping the app.
            projects.clear();
            assets.clear();
        }
    }

    /**
     * Mutations are synchronized so that each caller's list change and file write happen as one
     * step.
     */
    public synchronized Project newProject(String title) {
        Project p = new Project();
        p.id = UUID.randomUUID().toString();
        p.title = title;
        projects.add(p);
        save();
        return p;
    }

    public synchronized Asset addAsset(String projectId, String path, String prompt, String script, String aspect, int seconds) {
        Asset a = new Asset();
        a.id = UUID.randomUUID().toString();
        a.projectId = projectId;
        a.path = path;
        a.prompt = prompt;
        a.script = script;
        a.aspect = aspect;
        a.seconds = seconds;
        // Index 0 keeps the list newest first.
        assets.add(0, a);
        save();
        return a;
    }

    /**
     * Reads the copy-on-write list without locking; returns null for an unknown id.
     */
    public Asset asset(String id) {
        for (Asset a : assets) {
            if (a.id.equals(id)) {
                return a;
            }
        }
        return null;
    }

    public synchronized void deleteAsset(Asset a) {
        // Asset does not override equals, so this removes the very object that was passed in.
        assets.remove(a);
        if (a.path != null) {
            // The delete result is ignored; the entry is gone either way.
            new File(a.path).delete();
        }
        save();
    }

    private void save() {
        try {
            // Built from the current lists; org.json drops a key whose value is put as null.
            JSONArray ps = new JSONArray();
            for (Project p : projects) {
                ps.put(new JSONObject().put("id", p.id).put("title", p.title));
            }
            JSONArray as = new JSONArray();
            for (Asset a : assets) {
                as.put(new JSONObject().put("id", a.id).put("projectId", a.projectId).put("path", a.path)
                        .put("prompt", a.prompt).put("script", a.script).put("aspect", a.aspect)
                        .put("seconds", a.seconds));
            }
            // Writes a temporary file and then renames it over store.json, so an interrupted write
            // leaves the old file whole.
            File tmp = new File(file.getPath() + ".tmp");
            file.getParentFile().mkdirs();
            Files.write(tmp.toPath(), new JSONObject().put("projects", ps).put("assets", as).toString()
                    .getBytes(StandardCharsets.UTF_8));
            if (!tmp.renameTo(file)) {
                throw new IllegalStateException("rename");
            }
        } catch (Exception e) {
            // Any failure becomes an IllegalStateException for the caller, while the in-memory
            // lists keep the change.
            throw new IllegalStateException("store.json not written", e);
        }
    }
}
