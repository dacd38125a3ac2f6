/*
 * Paints a repeatable stylized landscape into a new ARGB bitmap, back to front: a gradient sky,
 * then either a night sky with stars and a crescent moon or a day sun with glow and clouds, a hill
 * ridge, a row of buildings, a dark ground band and three palms. One Random seeded from seed and
 * index drives the sky, ridge and palms, and a second drives only the buildings, so equal
 * arguments reproduce the same picture. One Paint is shared by all layers, so each layer sets its
 * own color, shader and style.
 */
package com.caldarel.studio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import java.util.Random;

public final class LocalScenes {
    /**
     * Three colors per palette: the sky top (also used for the moon cutout), the sky bottom, and
     * the base tone for the ridge, buildings and ground.
     */
    private static final int[][] PALETTES = new int[][]{
            {0xff1b2a4a, 0xffe8833a, 0xff2e1a47},
            {0xff0b3d5c, 0xff7fd1e8, 0xff123524},
            {0xff241536, 0xffb388ff, 0xff0d0d1a},
            {0xff7a2e0e, 0xffffc46b, 0xff3d1d08},
            {0xff0e3b2e, 0xffa8e063, 0xff08231b},
            {0xff3a0e2e, 0xffff7bac, 0xff1c0716}
    };

    private LocalScenes() {}

    public static Bitmap draw(int width, int height, long seed, int index) {
        Random random = new Random(seed * 31 + index * 101L);
        // The palette cycles with seed plus index; for example seed 10 and index 3 give 13 % 6,
        // which is palette 1.
        int[] palette = PALETTES[Math.abs((int) (seed + index)) % PALETTES.length];
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setShader(new LinearGradient(0, 0, 0, height, palette[0], palette[1], Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
        // A set shader overrides the paint color, so it is cleared before the solid fills that
        // follow.
        paint.setShader(null);

        boolean night = index % 3 == 2;
        if (night) {
            paint.setColor(0xffffffff);
            for (int i = 0; i < 90; i++) {
                paint.setAlpha(90 + random.nextInt(165));
                float radius = 1f + random.nextFloat() * 2.2f;
                canvas.drawCircle(random.nextFloat() * width, random.nextFloat() * height * 0.55f, radius, paint);
            }
            paint.setAlpha(255);
            paint.setColor(0xfff5efd0);
            float moonX = (0.2f + random.nextFloat() * 0.6f) * width;
            float moonY = height * 0.16f;
            canvas.drawCircle(moonX, moonY, width * 0.07f, paint);
            // A smaller disc in the sky-top color, shifted right and up, covers part of the moon
            // and leaves a crescent.
            paint.setColor(palette[0]);
            canvas.drawCircle(moonX + width * 0.035f, moonY - width * 0.02f, width * 0.06f, paint);
        } else {
            float sunX = (0.25f + random.nextFloat() * 0.5f) * width;
            float sunY = height * (0.18f + random.nextFloat() * 0.15f);
            // Rings shrink from radius 0.25 of the width at alpha 90 to 0.05 at alpha 18; because
            // they overlap, the glow is densest at the centre.
            for (int i = 5; i >= 1; i--) {
                paint.setColor(Color.argb(18 * i, 255, 220, 150));
                canvas.drawCircle(sunX, sunY, width * 0.05f * i, paint);
            }
            paint.setColor(0xffffe9b0);
            canvas.drawCircle(sunX, sunY, width * 0.075f, paint);
            paint.setColor(Color.argb(120, 255, 255, 255));
            for (int i = 0; i < 5; i++) {
                float cx = random.nextFloat() * width;
                float cy = height * (0.08f + random.nextFloat() * 0.25f);
                float cw = width * (0.16f + random.nextFloat() * 0.2f);
                canvas.drawOval(cx - cw / 2f, cy - cw * 0.16f, cx + cw / 2f, cy + cw * 0.16f, paint);
                canvas.drawOval(cx - cw * 0.3f, cy - cw * 0.28f, cx + cw * 0.3f, cy + cw * 0.1f, paint);
            }
        }

        drawRidge(canvas, paint, width, height, height * 0.52f, height * 0.16f, blend(palette[2], palette[0], 0.45f), random);

        float horizon = height * 0.78f;
        paint.setColor(blend(palette[2], 0xff000000, 0.25f));
        // With its own generator, the skyline layout does not shift when the sky branch uses a
        // different number of random values.
        Random urban = new Random(seed + index * 7L);
        // Starting at -10 and stopping only past width + 10 lets the row of buildings overrun both
        // edges.
        float x = -10;
        while (x < width + 10) {
            float bw = width * (0.09f + urban.nextFloat() * 0.13f);
            float bh = height * (0.1f + urban.nextFloat() * 0.2f);
            float top = horizon - bh;
            canvas.drawRect(x, top, x + bw, horizon, paint);
            // A 30% chance adds a dome: the upper half of a circle of diameter bw, filled as a
            // wedge on the roof line.
            if (urban.nextFloat() < 0.3f) {
                canvas.drawArc(x, top - bw * 0.5f, x + bw, top + bw * 0.5f, 180, 180, true, paint);
            }
            if (urban.nextFloat() < 0.18f) {
                float mx = x + bw / 2f;
                float mw = bw * 0.32f;
                float mh = height * 0.16f;
                canvas.drawRect(mx - mw / 2f, top - mh, mx + mw / 2f, top, paint);
            }
            Paint lit = new Paint();
            lit.setColor(Color.argb(220, 255, 205, 110));
            // A 4 by 3 window grid, each window lit with a 45% chance, placed at fixed fractions
            // of the building's width and height.
            for (int row = 0; row < 4; row++) {
                for (int col = 0; col < 3; col++) {
                    if (urban.nextFloat() < 0.45f) {
                        float wx = x + bw * (0.18f + col * 0.3f);
                        float wy = top + bh * (0.15f + row * 0.22f);
                        canvas.drawRect(wx, wy, wx + bw * 0.12f, wy + bh * 0.1f, lit);
                    }
                }
            }
            x += bw + width * 0.012f;
        }
        paint.setShader(new LinearGradient(0, horizon, 0, height, palette[2], 0xff000000, Shader.TileMode.CLAMP));
        canvas.drawRect(0, horizon, width, height, paint);
        paint.setShader(null);

        paint.setColor(Color.argb(235, 8, 10, 14));
        paint.setStrokeCap(Paint.Cap.ROUND);
        int palms = 3;
        for (int i = 0; i < palms; i++) {
            // The palm base lies 12% to 88% across and 90% to 98% down; the trunk is 20% to 32% of
            // the height tall, with its top shifted by up to 5% of the width.
            float px = width * (0.12f + random.nextFloat() * 0.76f);
            float base = height * (0.9f + random.nextFloat() * 0.08f);
            float trunkHeight = height * (0.2f + random.nextFloat() * 0.12f);
            float sway = (random.nextFloat() - 0.5f) * width * 0.1f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(width * 0.016f);
            Path trunk = new Path();
            trunk.moveTo(px, base);
            trunk.quadTo(px + sway * 0.4f, (base + base - trunkHeight) / 2f, px + sway, base - trunkHeight);
            canvas.drawPath(trunk, paint);
            paint.setStrokeWidth(width * 0.011f);
            float crownY = base - trunkHeight;
            for (int leaf = 0; leaf < 7; leaf++) {
                // Frond angles run from 0.08π to 0.92π in steps of 0.14π; end points sit from
                // about 0.023 of the height below the crown (leaves 0 and 6) to 0.015 above it
                // (leaf 3, where the sine is 1).
                double angle = Math.PI * (0.08 + leaf * 0.14);
                float ex = px + sway + (float) Math.cos(angle) * width * 0.17f * (leaf == 3 ? 0.2f : 1f);
                float ey = crownY - (float) Math.sin(angle) * height * 0.05f + height * 0.035f;
                Path frond = new Path();
                frond.moveTo(px + sway, crownY);
                frond.quadTo((px + sway + ex) / 2f, crownY - height * 0.045f, ex, ey);
                canvas.drawPath(frond, paint);
            }
            paint.setStyle(Paint.Style.FILL);
        }
        return bitmap;
    }

    /**
     * Fills a closed shape whose top edge curves through seven evenly spaced peaks across the
     * width and whose sides drop to the bottom corners, so it covers everything below the crest
     * until later layers paint over it.
     */
    private static void drawRidge(Canvas canvas, Paint paint, int width, int height, float baseline, float amplitude, int color, Random random) {
        paint.setColor(color);
        Path ridge = new Path();
        ridge.moveTo(0, baseline);
        int points = 6;
        for (int i = 0; i <= points; i++) {
            float x = width * i / (float) points;
            // Peaks rise 30% to 100% of the amplitude; at height 960 the baseline is 499.2 and the
            // amplitude 153.6, so peaks fall between y 453.1 and 345.6.
            float y = baseline - amplitude * (0.3f + random.nextFloat() * 0.7f);
            if (i == 0) {
                ridge.lineTo(0, y);
            } else {
                float prevX = width * (i - 1) / (float) points;
                ridge.quadTo((prevX + x) / 2f, baseline - amplitude * random.nextFloat(), x, y);
            }
        }
        ridge.lineTo(width, height);
        ridge.lineTo(0, height);
        ridge.close();
        canvas.drawPath(ridge, paint);
    }

    /**
     * Interpolates each RGB channel linearly and truncates; amount 0 gives from, 1 gives to, and
     * the result is always opaque. A red of 200 blended toward 0 by 0.25 gives 150.
     */
    private static int blend(int from, int to, float amount) {
        int red = (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * amount);
        int green = (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * amount);
        int blue = (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * amount);
        return Color.rgb(red, green, blue);
    }
}
