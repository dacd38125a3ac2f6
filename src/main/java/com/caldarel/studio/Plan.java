/*
 * Pure helpers that turn an aspect string and a duration into render settings (video and image
 * pixel sizes, output count, scene count, frame rate and bitrate), plus mapping a playback time to
 * its scene and crossfade alpha.
 */
package com.caldarel.studio;

public final class Plan {
    public static final String[] ASPECTS = new String[]{"9:16", "16:9", "1:1", "4:5"};
    public static final int[] QUICK_SECONDS = new int[]{3, 4, 5, 6, 10, 30, 60, 180, 300};

    private Plan() {}

    /**
     * Returns width then height; any other aspect, null included, falls back to 540 by 960
     * portrait.
     */
    public static int[] sizeFor(String aspect) {
        if ("16:9".equals(aspect)) {
            return new int[]{960, 540};
        }
        if ("1:1".equals(aspect)) {
            return new int[]{720, 720};
        }
        if ("4:5".equals(aspect)) {
            return new int[]{720, 900};
        }
        return new int[]{540, 960};
    }

    public static int[] imageSizeFor(String aspect) {
        if ("16:9".equals(aspect)) {
            return new int[]{896, 512};
        }
        if ("1:1".equals(aspect)) {
            return new int[]{768, 768};
        }
        if ("4:5".equals(aspect)) {
            return new int[]{640, 800};
        }
        return new int[]{512, 896};
    }

    public static int clampOutputs(int requested) {
        return Math.max(1, Math.min(4, requested));
    }

    /**
     * The veo flag always yields 2; otherwise an explicit request wins, capped at 12, and a
     * 45-second video gets 4.
     */
    public static int sceneCount(int seconds, int requestedScenes, boolean veo) {
        if (veo) {
            return 2;
        }
        if (requestedScenes > 0) {
            return Math.min(requestedScenes, 12);
        }
        if (seconds <= 10) {
            return 2;
        }
        if (seconds <= 30) {
            return 3;
        }
        if (seconds <= 90) {
            return 4;
        }
        if (seconds <= 300) {
            return 6;
        }
        return 8;
    }

    public static int fpsFor(int seconds) {
        if (seconds <= 60) {
            return 12;
        }
        if (seconds <= 300) {
            return 10;
        }
        return 8;
    }

    /**
     * The frame rate is chosen from the unclamped seconds, not from the clamped value.
     */
    public static int totalFrames(int seconds) {
        return ScriptPlan.clampSeconds(seconds) * fpsFor(seconds);
    }

    public static int sceneAt(double progress, int sceneCount) {
        if (sceneCount <= 1) {
            return 0;
        }
        // Progress 1.0 would floor to sceneCount, so the result is bounded to the last scene;
        // progress 0.5 with 4 scenes gives 2.
        return Math.max(0, Math.min(sceneCount - 1, (int) Math.floor(progress * sceneCount)));
    }

    public static float crossfadeAlpha(double tSeconds, int totalSeconds, int sceneCount, double fadeSeconds) {
        if (sceneCount <= 1 || totalSeconds <= 0) {
            return 0f;
        }
        // Alpha falls from 1 at a scene's start to 0 after fadeSeconds and never fades into scene
        // 0; total 30, 3 scenes, t 10.5 and fade 1 give local 0.5 and alpha 0.5.
        double span = totalSeconds / (double) sceneCount;
        double local = tSeconds % span;
        int scene = sceneAt(tSeconds / totalSeconds, sceneCount);
        if (scene == 0) {
            return 0f;
        }
        if (local >= fadeSeconds) {
            return 0f;
        }
        return (float) (1.0 - local / fadeSeconds);
    }

    public static int bitrateFor(int width, int height) {
        // Five bits per pixel in long arithmetic, clamped to 0.7 to 6 Mbit/s; 540 by 960 gives
        // 2,592,000.
        long bits = (long) width * height * 5;
        return (int) Math.max(700_000L, Math.min(6_000_000L, bits));
    }
}
