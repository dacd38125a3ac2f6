/*
 * Turns a free-form script into trimmed non-blank lines, groups them into scenes, strips short
 * speaker labels from spoken text, and builds one prompt per fixed 8-second clip, plus an Arabic
 * duration label. veoPrompts chains these steps: the duration sets the scene count, splitScenes
 * groups the lines, and veoPrompt wraps each group.
 */
package com.caldarel.studio;

import java.util.ArrayList;
import java.util.List;

public final class ScriptPlan {
    public static final int MAX_SECONDS = 15 * 60;
    public static final int VEO_CLIP_SECONDS = 8;

    private ScriptPlan() {}

    public static int clampSeconds(int seconds) {
        return Math.max(1, Math.min(MAX_SECONDS, seconds));
    }

    public static int veoSceneCount(int totalSeconds) {
        // One clip for each started 8 seconds: 60 gives 8 and 900 gives 113.
        return Math.max(1, (int) Math.ceil(clampSeconds(totalSeconds) / (double) VEO_CLIP_SECONDS));
    }

    public static List<String> lines(String script) {
        List<String> result = new ArrayList<>();
        if (script == null) {
            return result;
        }
        // \R matches any line-break sequence, including \r\n, and blank lines are dropped.
        for (String raw : script.split("\\R")) {
            String line = raw.trim();
            if (!line.isEmpty()) {
                result.add(line);
            }
        }
        if (result.isEmpty() && !script.trim().isEmpty()) {
            result.add(script.trim());
        }
        return result;
    }

    public static List<String> splitScenes(String script, int count) {
        List<String> lines = lines(script);
        List<String> scenes = new ArrayList<>();
        if (lines.isEmpty()) {
            return scenes;
        }
        int target = Math.max(1, count);
        // A single line is split on whitespace instead, with ceil(words / target) words per chunk;
        // if it has fewer words than target it stays one scene.
        if (lines.size() == 1 && target > 1) {
            String[] words = lines.get(0).split("\\s+");
            if (words.length >= target) {
                int wordsPerScene = (int) Math.ceil(words.length / (double) target);
                for (int start = 0; start < words.length; start += wordsPerScene) {
                    StringBuilder scene = new StringBuilder();
                    for (int i = start; i < Math.min(words.length, start + wordsPerScene); i++) {
                        if (scene.length() > 0) {
                            scene.append(' ');
                        }
                        scene.append(words[i]);
                    }
                    scenes.add(scene.toString());
                }
                return scenes;
            }
            scenes.add(lines.get(0));
            return scenes;
        }
        // Rounding the group size up can leave fewer scenes than requested: 9 lines with target 6
        // give 2 lines per scene and 5 scenes, and 10 words with target 4 give chunks of 3, 3, 3
        // and 1.
        int linesPerScene = (int) Math.ceil(lines.size() / (double) target);
        for (int start = 0; start < lines.size(); start += linesPerScene) {
            StringBuilder scene = new StringBuilder();
            for (int i = start; i < Math.min(lines.size(), start + linesPerScene); i++) {
                if (scene.length() > 0) {
                    scene.append('\n');
                }
                scene.append(lines.get(i));
            }
            scenes.add(scene.toString());
        }
        return scenes;
    }

    public static String spokenText(String script) {
        StringBuilder out = new StringBuilder();
        for (String line : lines(script)) {
            int colon = line.indexOf(':');
            int fullWidthColon = line.indexOf('\uFF1A');
            if (colon < 0) {
                colon = fullWidthColon;
            }
            // A colon at index 1 to 30 marks a label, so "Host: hi" becomes "hi"; an ASCII colon
            // takes precedence, the full-width one counts only when no ASCII colon exists, and a
            // leading colon is kept.
            if (colon > 0 && colon <= 30) {
                line = line.substring(colon + 1).trim();
            }
            if (out.length() > 0) {
                out.append('\n');
            }
            out.append(line);
        }
        return out.toString();
    }

    public static String veoPrompt(String scene, int index, int total, String aspect) {
        // Any aspect other than 16:9 or 1:1, 4:5 included, is described as vertical.
        String orientation = "16:9".equals(aspect) ? "horizontal 16:9" : ("1:1".equals(aspect) ? "square 1:1" : "vertical 9:16");
        String spoken = spokenText(scene).replace("\n", " ").trim();
        return "Cinematic realistic video, " + orientation + ", 8 seconds, scene " + (index + 1) + " of " + total
                + ". Moroccan setting, natural light, real human movement and facial expressions, smooth camera movement. "
                + "The characters speak Moroccan Darija with clear lip sync and say exactly: \"" + spoken + "\". "
                + "No on-screen text, no subtitles, no watermark.";
    }

    public static List<String> veoPrompts(String script, int totalSeconds, String aspect) {
        List<String> scenes = splitScenes(script, veoSceneCount(totalSeconds));
        List<String> prompts = new ArrayList<>();
        for (int i = 0; i < scenes.size(); i++) {
            // The total passed is the actual scene count, which can be lower than veoSceneCount.
            prompts.add(veoPrompt(scenes.get(i), i, scenes.size(), aspect));
        }
        return prompts;
    }

    public static String describeDuration(int seconds) {
        int s = clampSeconds(seconds);
        if (s < 60) {
            return s + " ثانية";
        }
        // 125 seconds gives 2 minutes and 5 seconds; a whole number of minutes leaves out the
        // seconds part.
        int m = s / 60;
        int rest = s % 60;
        return rest == 0 ? m + " دقيقة" : m + " دقيقة و" + rest + " ثانية";
    }
}
