/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectGraphics), which no registry
 * serves. Only the members this game calls: mirrored images through MIDP 2.0 drawRegion, and
 * polygons in ARGB colour, made into an ARGB image (Image.createRGBImage with alpha) and drawn
 * with drawImage, which blends them over what is already drawn and leaves clear pixels alone.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform = Sprite.TRANS_NONE;
        if ((manipulation & FLIP_HORIZONTAL) != 0) {
            transform = (manipulation & FLIP_VERTICAL) != 0 ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR;
        } else if ((manipulation & FLIP_VERTICAL) != 0) {
            transform = Sprite.TRANS_MIRROR_ROT180;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /** Fills the pixels whose centres lie inside the polygon (even-odd rule). */
    public void fillPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            minX = Math.min(minX, xs[xOff + i]);
            maxX = Math.max(maxX, xs[xOff + i]);
            minY = Math.min(minY, ys[yOff + i]);
            maxY = Math.max(maxY, ys[yOff + i]);
        }
        int w = maxX - minX, h = maxY - minY;
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] pixels = new int[w * h];
        for (int row = 0; row < h; row++) {
            double py = minY + row + 0.5;
            for (int col = 0; col < w; col++) {
                double px = minX + col + 0.5;
                boolean inside = false;
                for (int i = 0, j = n - 1; i < n; j = i++) {
                    int xi = xs[xOff + i], yi = ys[yOff + i], xj = xs[xOff + j], yj = ys[yOff + j];
                    if ((yi > py) != (yj > py) && px < (double) (xj - xi) * (py - yi) / (yj - yi) + xi) {
                        inside = !inside;
                    }
                }
                if (inside) {
                    pixels[row * w + col] = argb;
                }
            }
        }
        g.drawImage(Image.createRGBImage(pixels, w, h, true), minX, minY, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws the closed outline, one blended pixel at a time. */
    public void drawPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb) {
        Image pixel = Image.createRGBImage(new int[] {argb}, 1, 1, true);
        for (int i = 0; i < n; i++) {
            int x0 = xs[xOff + i], y0 = ys[yOff + i];
            int x1 = xs[xOff + (i + 1) % n], y1 = ys[yOff + (i + 1) % n];
            int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
            for (int s = 0; s < steps; s++) {
                g.drawImage(pixel, x0 + (x1 - x0) * s / steps, y0 + (y1 - y0) * s / steps, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
