/*
 * Parses a packed sprite resource and builds a drawable image from a clipped region of its PNG
 * sheet, optionally with per-pixel alpha taken from a second sprite's sheet. setFrames runs first
 * and fills the sheet, the frame parts and the animation step lists. setBounds or setMask then
 * sets the clip, and load builds the image. draw copies each part of a frame out of that image,
 * drawAnimated advances through a sequence one step per call, and the getLayer methods measure a
 * frame's parts.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A sprite resource: a PNG sheet, frames made of parts of it, and animations over the frames.
public final class Sprite
{
	// Each frame: six shorts a part (x, y, w, h of the sheet, dx, dy where it lands).
	public short[][] layers;
	private byte[][] sequences;
	private byte[] sheet;
	private Image image;
	private int clipX;
	private int clipY;
	private int clipW;
	private int clipH;
	private Sprite mask;
	/**
	 * -1 matches no sequence, so the first drawAnimated call always resets step.
	 */
	private int sequence = -1;
	private int step;

	public final void setFrames(byte[] data, int offset)
	{
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
			// A length of zero or less leaves sheet null, and load then builds nothing.
			int n = in.readInt();
			if (n > 0) {
				this.sheet = new byte[n];
				in.readFully(this.sheet);
			}
			this.layers = new short[in.readUnsignedByte()][];
			for (int i = 0; i < this.layers.length; i++) {
				// The part count is a byte, and each part takes six shorts.
				this.layers[i] = new short[in.readUnsignedByte() * 6];
				for (int j = 0; j < this.layers[i].length; j++) {
					this.layers[i][j] = in.readShort();
				}
			}
			this.sequences = new byte[in.readUnsignedByte()][];
			for (int i = 0; i < this.sequences.length; i++) {
				this.sequences[i] = new byte[in.readUnsignedByte()];
				in.readFully(this.sequences[i]);
			}
		} catch (IOException e) {
			System.out.println("<<setFrames Error>>");
		}
	}

	public final void setBounds(int x, int y, int w, int h)
	{
		this.clipX = x;
		this.clipY = y;
		this.clipW = w;
		this.clipH = h;
	}

	public final void setMask(int x, int y, int w, Sprite alpha)
	{
		setBounds(x, y, w, -1);
		this.mask = alpha;
	}

	public final void load()
	{
		if (this.sheet == null) {
			return;
		}
		Image full = Image.createImage(this.sheet, 0, this.sheet.length);
		// A negative size runs to the sheet's edge: with a sheet 64 high and clipY 16, the height
		// is 48.
		int w = this.clipW < 0 ? full.getWidth() - this.clipX : this.clipW;
		int h = this.clipH < 0 ? full.getHeight() - this.clipY : this.clipH;
		if (this.mask == null) {
			this.image = Image.createImage(full, this.clipX, this.clipY, w, h, 0);
			return;
		}
		int[] argb = new int[w * h];
		full.getRGB(argb, 0, w, this.clipX, this.clipY, w, h);
		int[] grey = new int[w * h];
		// The mask sheet is read at the same clip region as the colour sheet.
		Image.createImage(this.mask.sheet, 0, this.mask.sheet.length).getRGB(grey, 0, w, this.clipX, this.clipY, w, h);
		for (int i = 0; i < argb.length; i++) {
			// Keeps the colour's RGB and uses the mask pixel's low byte as the alpha.
			argb[i] = (argb[i] & 0xFFFFFF) | ((grey[i] & 0xFF) << 24);
		}
		this.image = Image.createRGBImage(argb, w, h, true);
	}

	public final void setSequence(int anim)
	{
		this.sequence = anim;
		this.step = 0;
	}

	public final void draw(Graphics g, int frame, int x, int y, int transform, int camX, int camY)
	{
		if (this.image == null) {
			return;
		}
		short[] parts = this.layers[frame];
		for (int i = 0; i < parts.length; i += 6) {
			int dx = parts[i + 4];
			if (transform != 0) {
				// When mirrored, a part at dx 3 with width 10 lands at -13.
				dx = -dx - parts[i + 2];
			}
			// The image begins at the clip origin, so sheet coordinates are shifted by it; 2
			// mirrors the region and 20 anchors it top-left.
			g.drawRegion(this.image, parts[i] - this.clipX, parts[i + 1] - this.clipY, parts[i + 2], parts[i + 3],
					transform != 0 ? 2 : 0, x - camX + dx, y - camY + parts[i + 5], 20);
		}
	}

	// Draws the current step of anim and moves on; true once its last step was drawn.
	public final boolean drawAnimated(Graphics g, int anim, int x, int y, int transform, int camX, int camY, boolean loop)
	{
		if (anim != this.sequence) {
			setSequence(anim);
		}
		byte[] steps = this.sequences[anim];
		draw(g, steps[this.step] & 0xFF, x, y, transform, camX, camY);
		// On the last step, a non-looping sequence stays there, so later calls redraw it and keep
		// returning true.
		if (this.step < steps.length - 1) {
			this.step++;
			return false;
		}
		if (loop) {
			this.step = 0;
		}
		return true;
	}

	public final int getLayerWidth(int frame, int part)
	{
		short[] parts = this.layers[frame];
		if (part >= 0) {
			return parts[part * 6 + 2];
		}
		int left = 0;
		int right = 0;
		for (int i = 0; i < parts.length; i += 6) {
			// A negative part measures the whole frame: parts at dx -4 with width 10 and at dx 2
			// with width 8 give 14.
			if (i == 0 || parts[i + 4] < left) {
				left = parts[i + 4];
			}
			if (i == 0 || parts[i + 4] + parts[i + 2] > right) {
				right = parts[i + 4] + parts[i + 2];
			}
		}
		return right - left;
	}

	public final int getLayerTop(int frame, int part)
	{
		short[] parts = this.layers[frame];
		if (part >= 0) {
			return parts[part * 6 + 5];
		}
		// Returns the smallest dy, or 0 for a frame with no parts.
		int top = 0;
		for (int i = 0; i < parts.length; i += 6) {
			if (i == 0 || parts[i + 5] < top) {
				top = parts[i + 5];
			}
		}
		return top;
	}
}
