/*
 * Unit checks on the pure arithmetic behind a video: frame totals, scene counts and indices,
 * crossfade weights, frame and image sizes, output counts, bitrates, and how a script is split,
 * voiced and timed. Each assertion pins one input to its expected output, so a change to Plan or
 * ScriptPlan shows up here.
 */
package com.caldarel.studio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class PlanTest {
    @Test
    public void framesAreClampedSecondsTimesTheRateOfTheAskedSeconds() {
        // Zero seconds still yields 12 frames, so the expected values treat the shortest video as
        // one second; 3 seconds gives 36.
        assertEquals(12, Plan.totalFrames(0));
        assertEquals(36, Plan.totalFrames(3));
        // 5000 seconds is expected to clamp to 900, and at that length 8 frames per second are
        // expected.
        assertEquals(900 * 8, Plan.totalFrames(5000));
        // At 300 seconds the expected rate is 10 per second, so the rate falls as the asked length
        // grows.
        assertEquals(300 * 10, Plan.totalFrames(300));
    }

    @Test
    public void scenesAndCrossfades() {
        assertEquals(2, Plan.sceneCount(10, 0, false));
        assertEquals(8, Plan.sceneCount(900, 0, false));
        assertEquals(12, Plan.sceneCount(60, 20, false));
        assertEquals(2, Plan.sceneAt(0.5, 4));
        // Position 1.0 maps to the last of 4 scenes (3), never to an index equal to the count.
        assertEquals(3, Plan.sceneAt(1.0, 4));
        assertEquals(0, Plan.sceneAt(0.7, 1));
        // Halfway through this window the weight is 0.5; the other two times lie outside it and
        // give 0.
        assertEquals(0.5f, Plan.crossfadeAlpha(10.5, 30, 3, 1), 1e-6);
        assertEquals(0f, Plan.crossfadeAlpha(0.5, 30, 3, 1), 1e-6);
        assertEquals(0f, Plan.crossfadeAlpha(11.5, 30, 3, 1), 1e-6);
    }

    @Test
    public void sizesOutputsAndBitrates() {
        // A null aspect falls back to a 540 by 960 portrait frame.
        assertArrayEquals(new int[]{540, 960}, Plan.sizeFor(null));
        assertArrayEquals(new int[]{896, 512}, Plan.imageSizeFor("16:9"));
        assertEquals(4, Plan.clampOutputs(9));
        assertEquals(1, Plan.clampOutputs(0));
        // 540 × 960 = 518,400 pixels, times 5 is 2,592,000; tiny frames floor at 700,000 and huge
        // ones cap at 6,000,000.
        assertEquals(2_592_000, Plan.bitrateFor(540, 960));
        assertEquals(700_000, Plan.bitrateFor(10, 10));
        assertEquals(6_000_000, Plan.bitrateFor(4000, 4000));
    }

    @Test
    public void scriptsSplitSpeakAndDescribe() {
        // The blank line is dropped and \r\n counts as one break, leaving five lines that group 2,
        // 2, 1 into three scenes.
        assertEquals(Arrays.asList("a b\nc d", "e f\ng h", "i"), ScriptPlan.splitScenes("a b\n\nc d\r\ne f\ng h\ni", 3));
        // A text without line breaks is split by words instead: ten words into four scenes go 3,
        // 3, 3, 1.
        assertEquals(Arrays.asList("w1 w2 w3", "w4 w5 w6", "w7 w8 w9", "w10"), ScriptPlan.splitScenes("w1 w2 w3 w4 w5 w6 w7 w8 w9 w10", 4));
        assertEquals(Arrays.asList("واحد"), ScriptPlan.splitScenes("واحد", 3));
        // The speaker label before a colon is removed, a line that starts with a colon is kept
        // whole, and the fullwidth colon U+FF1A counts as a colon too.
        assertEquals("hi\n:kept\nb", ScriptPlan.spokenText("Host: hi\n:kept\na\uFF1Ab"));
        // The counts match seconds over 8 rounded up after clamping to 900: 60 → 7.5 → 8, and 5000
        // → 900 → 112.5 → 113.
        assertEquals(8, ScriptPlan.veoSceneCount(60));
        assertEquals(113, ScriptPlan.veoSceneCount(5000));
        assertEquals("2 دقيقة و5 ثانية", ScriptPlan.describeDuration(125));
        // Negative durations are shown as one second rather than zero or less.
        assertEquals("1 ثانية", ScriptPlan.describeDuration(-4));
        // Three lines over 16 seconds give two prompts, matching 16 / 8 = 2 clips.
        assertEquals(2, ScriptPlan.veoPrompts("واحد\nجوج\nتلاتة", 16, "16:9").size());
    }
}
