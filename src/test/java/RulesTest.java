/*
 * Tests game classes without booting the emulator. They build a two-frame sprite from bytes and
 * step its animations, feed keys straight into KeyState's static latch, and write a pak file in
 * memory for StringResources to load and look up.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.Test;

// The rules the title's jobs rest on: sprite animation steps, key latching, pak lookup.
public class RulesTest
{
	// A blank sprite: no sheet, two frames, animations {0, 1, 0} and {1}.
	private static Sprite blankSprite() throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The stream holds a sheet value of 0, 2 frames, and then 2 layers per frame. Each layer
		// has six shorts, and the last three of them are the layer's width, x and y as the
		// measuring test bears out.
		out.writeInt(0);
		out.writeByte(2);
		for (int frame = 0; frame < 2; frame++) {
			out.writeByte(2);
			out.writeShort(0); out.writeShort(0); out.writeShort(30); out.writeShort(10); out.writeShort(-5); out.writeShort(20);
			out.writeShort(0); out.writeShort(0); out.writeShort(10); out.writeShort(10); out.writeShort(40); out.writeShort(12);
		}
		// Next come 2 animations, each as a length and its steps: {0, 1, 0} and {1}.
		out.writeByte(2);
		out.writeByte(3); out.writeByte(0); out.writeByte(1); out.writeByte(0);
		out.writeByte(1); out.writeByte(1);
		Sprite sprite = new Sprite();
		sprite.setFrames(bytes.toByteArray(), 0);
		return sprite;
	}

	@Test
	public void spriteAnimationsEndOnTheirLastStepAndLoopOrStay() throws IOException
	{
		Sprite sprite = blankSprite();
		assertEquals(2, sprite.layers.length);
		// With looping on, animation 0 returns true only on its third, last step, and the next
		// call starts it over.
		assertFalse(sprite.drawAnimated(null, 0, 0, 0, 0, 0, 0, true));
		assertFalse(sprite.drawAnimated(null, 0, 0, 0, 0, 0, 0, true));
		assertTrue(sprite.drawAnimated(null, 0, 0, 0, 0, 0, 0, true));
		assertFalse(sprite.drawAnimated(null, 0, 0, 0, 0, 0, 0, true));
		// Another animation starts from its first step, and so does the first one when it comes back.
		assertTrue(sprite.drawAnimated(null, 1, 0, 0, 0, 0, 0, false));
		assertFalse(sprite.drawAnimated(null, 0, 0, 0, 0, 0, 0, false));
		assertFalse(sprite.drawAnimated(null, 0, 0, 0, 0, 0, 0, false));
		assertTrue(sprite.drawAnimated(null, 0, 0, 0, 0, 0, 0, false));
		assertTrue(sprite.drawAnimated(null, 0, 0, 0, 0, 0, 0, false));
		sprite.setSequence(0);
		assertFalse(sprite.drawAnimated(null, 0, 0, 0, 0, 0, 0, false));
	}

	@Test
	public void spriteMeasuresOnePartOrTheWholeFrame() throws IOException
	{
		Sprite sprite = blankSprite();
		assertEquals(30, sprite.getLayerWidth(1, 0));
		// The whole frame spans from -5 (30 wide) to 40 + 10 = 50, which gives 55. Its top is the
		// smaller y, min(20, 12) = 12.
		assertEquals(55, sprite.getLayerWidth(1, -1));
		assertEquals(12, sprite.getLayerTop(1, 1));
		assertEquals(12, sprite.getLayerTop(1, -1));
	}

	@Test
	public void keysAreLatchedOnceAFrame()
	{
		// A press and release within one frame is seen only after latchFrame, and for one frame
		// only. 52 held through two latches counts as held but not as newly pressed.
		KeyState.onKeyDown(-5);
		KeyState.onKeyUp(-5);
		assertFalse(KeyState.wasPressed(262144));
		KeyState.latchFrame();
		assertTrue(KeyState.wasPressed(262144));
		assertTrue(KeyState.wasPressed(327712));
		assertFalse(KeyState.isHeld(262144));
		KeyState.latchFrame();
		assertFalse(KeyState.wasPressed(262144));

		KeyState.onKeyDown(52);
		KeyState.latchFrame();
		KeyState.latchFrame();
		assertFalse(KeyState.wasPressed(16));
		assertTrue(KeyState.isHeld(16400));
		KeyState.onKeyUp(52);
		KeyState.latchFrame();
		assertFalse(KeyState.isHeld(16400));

		// While enabled is false, key downs are dropped.
		KeyState.enabled = false;
		KeyState.onKeyDown(-6);
		KeyState.enabled = true;
		KeyState.latchFrame();
		assertFalse(KeyState.wasPressed(-1));
	}

	@Test
	public void pakLookupFindsEachTextByItsName() throws IOException
	{
		String[] names = {"/a.s", "/b.s", "/c.s"};
		String[] texts = {"甲\n", "", "乙，丙\n"};
		ByteArrayOutputStream index = new ByteArrayOutputStream();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (int i = 0; i < names.length; i++) {
			byte[] text = texts[i].getBytes("UTF-8");
			new DataOutputStream(index).writeInt(text.length);
			index.write((names[i] + "\r\n").getBytes("UTF-8"));
			data.write(text);
		}
		ByteArrayOutputStream pak = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(pak);
		// The first header int counts the whole pak: the 12 header bytes, the index and the data.
		// The index gives each text's byte length and then its name ending in CRLF.
		out.writeInt(12 + index.size() + data.size());
		out.writeInt(index.size());
		out.writeInt(names.length);
		index.writeTo(out);
		data.writeTo(out);

		StringResources resources = new StringResources();
		resources.load(new ByteArrayInputStream(pak.toByteArray()));
		assertEquals("甲\n", resources.lookup("/a.s"));
		assertEquals("", resources.lookup("/b.s"));
		assertEquals("乙，丙\n", resources.lookup(" /c.s "));
		assertNull(resources.lookup("/d.s"));
		// Offsets add up the lengths: 甲 plus \n take 4 UTF-8 bytes, and the empty text adds none,
		// which gives 0, 4, 4. Lookup trims spaces and returns null for unknown names.
		assertArrayEquals(new int[] {0, 4, 4}, resources.offsets);

		// A resource stream may give fewer bytes a read than were asked for.
		resources = new StringResources();
		resources.load(new FilterInputStream(new ByteArrayInputStream(pak.toByteArray())) {
			public int read(byte[] b, int off, int len) throws IOException
			{
				// Capping every read at 5 bytes makes load keep reading until each field is full.
				return super.read(b, off, Math.min(len, 5));
			}
		});
		assertEquals("乙，丙\n", resources.lookup("/c.s"));
	}
}
