// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no package registry serves:
// fills a polygon with an ARGB colour, blended over what is drawn. MicroEmulator's Graphics.drawRGB
// neither blends nor clips, so the pixels are drawn as an RGB image with alpha, which does both.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectGraphics
{
	private final Graphics g;

	DirectGraphics(Graphics g)
	{
		this.g = g;
	}

	public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argb)
	{
		int top = Integer.MAX_VALUE;
		int bottom = Integer.MIN_VALUE;
		for (int i = 0; i < n; i++) {
			top = Math.min(top, ys[yOffset + i]);
			bottom = Math.max(bottom, ys[yOffset + i]);
		}
		top = Math.max(top, g.getClipY());
		bottom = Math.min(bottom, g.getClipY() + g.getClipHeight());
		int left = g.getClipX();
		int width = g.getClipWidth();
		if (top >= bottom || width <= 0) {
			return;
		}
		int[] pixels = new int[width * (bottom - top)];
		double[] cross = new double[n];
		for (int y = top; y < bottom; y++) {
			// Even-odd rule at the row's pixel centres.
			double cy = y + 0.5;
			int count = 0;
			for (int i = 0; i < n; i++) {
				int j = (i + 1) % n;
				double y1 = ys[yOffset + i], y2 = ys[yOffset + j];
				if ((y1 <= cy) != (y2 <= cy)) {
					double x1 = xs[xOffset + i], x2 = xs[xOffset + j];
					cross[count++] = x1 + (cy - y1) * (x2 - x1) / (y2 - y1);
				}
			}
			for (int x = 0; x < width; x++) {
				double cx = left + x + 0.5;
				int inside = 0;
				for (int k = 0; k < count; k++) {
					if (cross[k] <= cx) {
						inside++;
					}
				}
				pixels[(y - top) * width + x] = (inside & 1) != 0 ? argb : 0;
			}
		}
		g.drawImage(Image.createRGBImage(pixels, width, bottom - top, true), left, top, Graphics.TOP | Graphics.LEFT);
	}
}
