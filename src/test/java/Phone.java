import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

// Drives the MIDlet in MicroEmulator as a player would: keys, taps, and what the screen shows.
final class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static void boot()
	{
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad", "jdwy.jad",
				"--resizableDevice", "240", "320", "GameDoMidlet"});
		waitFor(() -> GameDoMidlet.gameCanvas != null, 10000);
	}

	// Boots, answers the sound prompt with the given soft key and waits for the title's blinking line.
	static void bootToTitle(int soundKey)
	{
		boot();
		waitFor(() -> GameCanvas.state == 1, 5000);
		sleep(2500);
		press(soundKey);
		waitFor(() -> GameCanvas.state == 3, 30000);
	}

	static void press(int key)
	{
		GameDoMidlet.gameCanvas.keyPressed(key);
		sleep(120);
		GameDoMidlet.gameCanvas.keyReleased(key);
		sleep(120);
	}

	static void hold(int key, long millis)
	{
		GameDoMidlet.gameCanvas.keyPressed(key);
		sleep(millis);
		GameDoMidlet.gameCanvas.keyReleased(key);
		sleep(120);
	}

	static void tap(int x, int y)
	{
		GameDoMidlet.gameCanvas.pointerPressed(x, y);
		sleep(240);
	}

	static boolean waitFor(BooleanSupplier condition, long millis)
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			sleep(50);
		}
		return true;
	}

	static int[] screen()
	{
		Image image = Image.createImage(240, 320);
		GameDoMidlet.gameCanvas.paint(image.getGraphics());
		int[] pixels = new int[240 * 320];
		image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
		return pixels;
	}

	// Whether any pixel of rows top..bottom is lit.
	static boolean lit(int[] pixels, int top, int bottom)
	{
		for (int i = top * 240; i < bottom * 240; i++) {
			if ((pixels[i] & 0xFFFFFF) != 0) {
				return true;
			}
		}
		return false;
	}

	// Whether the screen shows text, drawn as GameCanvas.drawMarkupText draws it, at some height.
	static boolean shows(int[] pixels, String text, int color)
	{
		Image line = Image.createImage(240, GameCanvas.lineHeight);
		Graphics g = line.getGraphics();
		g.setFont(GameCanvas.font);
		g.setColor(0);
		g.fillRect(0, 0, 240, GameCanvas.lineHeight);
		GameCanvas.drawMarkupText(g, text, 240, 0, 0, color);
		int[] want = new int[240 * GameCanvas.lineHeight];
		line.getRGB(want, 0, 240, 0, 0, 240, GameCanvas.lineHeight);
		for (int y = 0; y + GameCanvas.lineHeight <= 320; y++) {
			boolean same = true;
			for (int i = 0; i < want.length && same; i++) {
				same = (want[i] & 0xFFFFFF) == (pixels[y * 240 + i] & 0xFFFFFF);
			}
			if (same) {
				return true;
			}
		}
		return false;
	}

	static void sleep(long millis)
	{
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
