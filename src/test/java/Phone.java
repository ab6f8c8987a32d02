import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEFontManager;

// Drives the MIDlet in MicroEmulator as a player would: keys, taps, and what the screen shows.
final class Phone
{
	/**
	 * Key codes as the canvas takes them. Digit keys are passed as their character codes, such as
	 * 52 for 4 and 53 for 5.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static void boot()
	{
		// With the record store in memory, each JVM starts without a save. The 240 by 320 screen
		// matches the sizes that screen() and the tests use.
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad", "jdwy.jad",
				"--resizableDevice", "240", "320", "GameDoMidlet"});
		// Gives up after 10 s without failing.
		waitFor(() -> GameDoMidlet.gameCanvas != null, 10000);
		// Crisp text, so that what the game draws over its panels can be compared pixel for pixel.
		((J2SEFontManager) DeviceFactory.getDevice().getFontManager()).setAntialiasing(false);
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

	// What the MIDlet asks the phone to open (MicroEmulator says it as a message), from now on.
	static Vector platformRequests()
	{
		Vector requests = new Vector();
		// The listener stays for the rest of the JVM and keeps every message's text, whatever its
		// level.
		Message.addListener((level, title, text, e) -> requests.addElement(text));
		return requests;
	}

	static void press(int key)
	{
		hold(key, 120);
	}

	static void hold(int key, long millis)
	{
		GameCanvas canvas = GameDoMidlet.gameCanvas;
		canvas.keyPressed(key);
		// The key stays down for the given time, so the game's frames see it held. The 120 ms
		// after the release leaves time for the release to be taken before the next key.
		sleep(millis);
		canvas.keyReleased(key);
		sleep(120);
	}

	// A short tap, as the phone gives it: the finger down and straight up again.
	static void tap(int x, int y)
	{
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.pointerPressed(x, y);
		// Down and up with no pause between; the 240 ms after gives the game time to act on the
		// tap.
		display.pointerReleased(x, y);
		sleep(240);
	}

	static boolean waitFor(BooleanSupplier condition, long millis)
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			// Returns false instead of failing. The condition is tried every 50 ms, and always at
			// least once.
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
		// Paints into an offscreen image, so the picture is what paint() draws at this moment.
		GameDoMidlet.gameCanvas.paint(image.getGraphics());
		int[] pixels = new int[240 * 320];
		image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
		return pixels;
	}

	// Whether any pixel of rows top..bottom is lit.
	static boolean lit(int[] pixels, int top, int bottom)
	{
		// Rows run from top inclusive to bottom exclusive, 240 pixels a row: 280..305 is 25 rows,
		// 6000 pixels. Alpha is ignored.
		for (int i = top * 240; i < bottom * 240; i++) {
			if ((pixels[i] & 0xFFFFFF) != 0) {
				return true;
			}
		}
		return false;
	}

	// Whether the screen holds every lit pixel of the drawing, the drawing moved down by some dy in 0..maxDy.
	static boolean shows(int[] pixels, Consumer<Graphics> drawing, int maxDy)
	{
		Image image = Image.createImage(240, 320);
		Graphics g = image.getGraphics();
		g.setFont(GameCanvas.font);
		g.setColor(0);
		// The drawing is done on black, so only its lit pixels are compared. Whatever the screen
		// has where the drawing is black does not matter.
		g.fillRect(0, 0, 240, 320);
		drawing.accept(g);
		int[] colors = new int[240 * 320];
		image.getRGB(colors, 0, 240, 0, 0, 240, 320);
		int[] want = new int[colors.length];
		int lit = 0;
		for (int i = 0; i < colors.length; i++) {
			if ((colors[i] & 0xFFFFFF) != 0) {
				want[lit++] = i;
			}
		}
		// A drawing with no lit pixel never matches.
		for (int dy = 0; dy <= maxDy && lit > 0; dy++) {
			boolean same = true;
			for (int k = 0; k < lit && same; k++) {
				// Moving down dy rows is dy times 240 pixels. A pixel moved past the end fails
				// that dy.
				int at = want[k] + dy * 240;
				same = at < pixels.length && (pixels[at] & 0xFFFFFF) == (colors[want[k]] & 0xFFFFFF);
			}
			if (same) {
				return true;
			}
		}
		return false;
	}

	// Whether the screen shows a line of text as GameCanvas.drawMarkupText centres it, at any height.
	static boolean showsText(int[] pixels, String text, int color)
	{
		// Width 240 for centring, and a shift of up to 320 rows, so the line may be at any height.
		return shows(pixels, g -> GameCanvas.drawMarkupText(g, text, 240, 0, 0, color), 320);
	}

	// The value of the script variable of that name.
	static int variable(String name)
	{
		// An unknown name gives index -1, and the array access throws.
		return GameDoMidlet.gameCanvas.varValues[java.util.Arrays.asList(GameDoMidlet.gameCanvas.varNames).indexOf(name)];
	}

	static boolean speakerShown(String speaker)
	{
		// For a lineHeight of 16 the name's top is 240 - 16 - 5 + 3 = 222. It must be there
		// exactly, since dy is 0.
		int top = 240 - GameCanvas.lineHeight - 5 + 3;
		return shows(screen(), g -> GameCanvas.drawShadowText(g, 0, speaker, 3, top, 20), 0);
	}

	// Fire until the story leaves the dialog it is in.
	static void finishDialogs()
	{
		// No time limit: this returns only when the state leaves 6.
		while (GameCanvas.state == 6) {
			press(FIRE);
			sleep(600);
		}
	}

	// Walks the hero on the map until it stands on (x, y).
	static void walkTo(int x, int y)
	{
		// Moves up or down first, then across; being within 8 pixels counts as arrived.
		while (Math.abs(GameCanvas.hero.posY - y) > 8) {
			hold(GameCanvas.hero.posY > y ? UP : DOWN, 60);
		}
		while (Math.abs(GameCanvas.hero.posX - x) > 8) {
			hold(GameCanvas.hero.posX > x ? LEFT : RIGHT, 60);
		}
	}

	// Whether the camera's frame is green: in focus.
	private static boolean aimed()
	{
		int[] pixels = screen();
		for (int i = 0; i < pixels.length; i++) {
			// The first green pixel decides, and only while photography (state 13) is still up.
			if ((pixels[i] & 0xFFFFFF) == 0x00FF00) {
				return GameCanvas.state == 13;
			}
		}
		return false;
	}

	// In photography: focuses with 4 until the frame turns green, then the shutter, until the photo list shows;
	// a late shutter misses and starts over.
	static void focusAndShoot()
	{
		// Gives up after 90 s without failing; callers check the state.
		long end = System.currentTimeMillis() + 90000;
		boolean unfocused = true;
		while (GameCanvas.state != 7 && System.currentTimeMillis() < end) {
			if (GameCanvas.state != 13) {
				sleep(50);
			} else if (unfocused) {
				// The first 4 is held 330 ms to start the focus.
				hold(52, 330);
				unfocused = false;
			} else if (waitFor(Phone::aimed, 2600)) {
				press(53);
				// If the state leaves 13 within 1 s the shutter took effect, and a later return to
				// 13 needs focusing anew.
				unfocused = waitFor(() -> GameCanvas.state != 13, 1000);
			} else {
				// With no green within 2.6 s, gives a short 4 and looks again.
				hold(52, 30);
			}
		}
	}

	static void sleep(long millis)
	{
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// An interrupt fails the test as an unchecked exception.
			throw new RuntimeException(e);
		}
	}
}
