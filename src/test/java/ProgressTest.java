/*
 * Plays the chapter on one boot, with a memory record store installed in place of the emulator's,
 * so that the tests can read the save and limit its room. The tests run in name order and share
 * the game's static state. test1 plays to the map and checks the save record field by field. The
 * next tests walk the in-game menu and 建党记忆 and return to the title. test5 ends the MIDlet,
 * relaunches it and resumes through 继续游戏. test6 then takes away all room before the chapter's last
 * save, checks that the earlier record survives, and browses what was found.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

// What the story opens: the save, 继续游戏, 建党记忆 and the in-game menus, one boot (and one restart) for them all.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest
{
	// The phone's storage, kept in memory: a record that needs more than its room does not fit.
	private static final class Storage extends MemoryRecordStoreManager
	{
		/**
		 * Storage never reports less room than a record needs until test6 sets this to 0.
		 */
		int room = Integer.MAX_VALUE;

		public int getSizeAvailable(RecordStoreImpl store)
		{
			return room;
		}
	}

	/**
	 * Static, so that test6 can shrink the room of the manager that test1 installs.
	 */
	private static final Storage storage = new Storage();

	private static boolean drawn(String text, int color, int x, int y)
	{
		// The text is drawn at exactly (x, y) with anchor 0 (top left in MIDP), and the match
		// allows no vertical shift, so both the position and the colour must agree.
		return Phone.shows(Phone.screen(), g -> { g.setColor(color); g.drawString(text, x, y, 0); }, 0);
	}

	// Plays from the title through the interview, answering with the second choice, to the map.
	private static void playToTheMap()
	{
		// The first FIRE opens the menu from the blinking line and the second takes its first
		// item; the intro can take up to 70 s to reach state 8.
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 8, 70000));
		Phone.sleep(3000);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 6, 30000));
		Phone.finishDialogs();
		// DOWN picks the second answer of the interview.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> GameCanvas.state == 6, 3000);
		Phone.finishDialogs();
		Phone.sleep(1000);
		// FIRE opens the unlocked entry. The right soft key then closes it and leads back into
		// dialog, which ends on the map, state 16.
		Phone.press(Phone.FIRE);
		Phone.sleep(1000);
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 6, 3000));
		Phone.finishDialogs();
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 16, 10000));
	}

	@Test
	public void test1SaveWritesTheRecordStore() throws Exception
	{
		Phone.bootToTitle(Phone.RIGHT_SOFT);
		((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(storage);
		playToTheMap();
		RecordStore store = RecordStore.openRecordStore("/JDWY_RMS_1", false);
		DataInputStream save = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		// Record 1 is laid out as a boolean, one int per script variable (matching varValues), one
		// int per event label (all -1), one int per memory entry, and then the pak and script
		// paths as UTF strings.
		assertTrue(save.readBoolean());
		int[] values = new int[GameDoMidlet.gameCanvas.varNames.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = save.readInt();
		}
		assertTrue(Arrays.equals(GameDoMidlet.gameCanvas.varValues, values));
		assertEquals(1, Phone.variable("js1"));
		for (int i = 0; i < ChapterText.eventLabels.length; i++) {
			assertEquals(-1, save.readInt());
		}
		// The first entry is unlocked at 0 and the second is still -1. The two ints just read are
		// why only entryLabels.length - 2 slots, 4 bytes each, are skipped.
		assertEquals(0, save.readInt());
		assertEquals(-1, save.readInt());
		save.skipBytes(4 * (ChapterText.entryLabels.length - 2));
		assertEquals("/0.pak", save.readUTF());
		assertEquals("/0_2.s", save.readUTF());
	}

	@Test
	public void test2InGameMenuReturnsEachWayToTheDialog()
	{
		// 53 is the MIDP code of key 5, which talks to the NPC at (330, 240) once the hero touches
		// it.
		Phone.walkTo(330, 240);
		Phone.press(53);
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 6, 2000));
		Phone.press(Phone.RIGHT_SOFT);
		// The right soft key opens the in-game menu (29), and FIRE on its first item goes straight
		// back to the same dialog.
		assertEquals(29, GameCanvas.state);
		Phone.press(Phone.FIRE);
		assertEquals(6, GameCanvas.state);
		assertTrue(Phone.speakerShown("李大钊"));

		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(30, GameCanvas.state);
		// Settings read 关 because bootToTitle answered the prompt with sound off. Two toggles
		// restore that, so later tests keep a silent game.
		assertTrue(Phone.showsText(Phone.screen(), "声音：关", 15776512));
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(() -> MusicPlayer.getInstance().volume == 40, 2000));
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(() -> MusicPlayer.getInstance().volume == 0, 2000));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(29, GameCanvas.state);

		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(31, GameCanvas.state);
		assertTrue(Phone.waitFor(() -> Phone.showsText(Phone.screen(), "5键/导航确认键", 0xFFFFFF), 3000));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(29, GameCanvas.state);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(6, GameCanvas.state);
		assertTrue(Phone.speakerShown("李大钊"));
	}

	@Test
	public void test3DialogOpensTheMemoriesAndComesBack()
	{
		Phone.press(Phone.LEFT_SOFT);
		// The left soft key in dialog opens the memories (23), and FIRE opens their info list
		// (24).
		assertEquals(23, GameCanvas.state);
		Phone.press(Phone.FIRE);
		assertEquals(24, GameCanvas.state);
		// The info list: the first entry unlocked, the second still ??.
		assertTrue(Phone.waitFor(() -> drawn("??", 0xFF0000, 123, 140), 2000));
		assertFalse(drawn("??", 0x00FF00, 123, 115));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 23, 2000));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(6, GameCanvas.state);
		assertTrue(Phone.speakerShown("李大钊"));
	}

	@Test
	public void test4MainMenuAsksThenResetsToTheTitle()
	{
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertEquals(33, GameCanvas.state);
		// The return question comes up on 33. Declining returns to the menu with its cursor
		// unmoved, so FIRE asks again; accepting clears hero and map and shows the title.
		assertTrue(Phone.showsText(Phone.screen(), "是否回到菜单?", 0xFFFFFF));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(29, GameCanvas.state);
		Phone.press(Phone.FIRE);
		assertEquals(33, GameCanvas.state);
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 3, 2000));
		assertNull(GameCanvas.hero);
		assertNull(GameCanvas.map);
		// Eight items now: the seventh is 关于.
		Phone.press(Phone.FIRE);
		for (int i = 0; i < 6; i++) {
			Phone.press(Phone.RIGHT);
		}
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 22, 2000));
		Phone.press(Phone.RIGHT_SOFT);
	}

	@Test
	public void test5AfterARestartContinueResumesTheSave()
	{
		// From 关于, one step right reaches the eighth item, 退出. Accepting the question leads to the
		// more-games screen, where the right soft key ends the MIDlet.
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 33, 2000));
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitFor(() -> GameDoMidlet.instance == null, 3000));

		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		// The relaunch runs the sound prompt again and gets the same silent answer.
		assertTrue(Phone.waitFor(() -> GameDoMidlet.gameCanvas != null && GameCanvas.state == 1, 5000));
		Phone.sleep(2500);
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 3, 30000));
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 22, 2000));
		// Back and on to 继续游戏 by taps: each steps once, and none leaves its key held for the hero.
		Phone.tap(225, 305);
		Phone.tap(225, 305);
		Phone.tap(225, 305);
		Phone.tap(225, 305);
		Phone.tap(120, 305);
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 16, 10000));
		Phone.sleep(1500);
		// 继续游戏 restores the saved position and variables: posX 60, zx 1 and js1 1.
		assertEquals(60, GameCanvas.hero.posX);
		assertEquals(1, Phone.variable("zx"));
		assertEquals(1, Phone.variable("js1"));
	}

	@Test
	public void test6MemoriesFromTheTitleListWhatWasFound() throws Exception
	{
		// The storage is full by the chapter's last save: the story still goes on, and the save before it stays.
		storage.room = 0;
		Phone.walkTo(330, 240);
		Phone.press(53);
		Phone.waitFor(() -> GameCanvas.state == 6, 2000);
		Phone.finishDialogs();
		// focusAndShoot takes the photo, and the right soft key closes the photo list so that the
		// chapter can run to the title.
		Phone.waitFor(() -> GameCanvas.state == 13, 6000);
		Phone.focusAndShoot();
		Phone.sleep(500);
		Phone.press(Phone.FIRE);
		Phone.sleep(1000);
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 3, 20000));
		RecordStore store = RecordStore.openRecordStore("/JDWY_RMS_1", false);
		DataInputStream save = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		// The skip passes the boolean, every variable and one 4-byte event slot. The next slot
		// must still read -1, as in the earlier record, because the save that needed room did not
		// fit.
		save.skipBytes(1 + 4 * GameDoMidlet.gameCanvas.varNames.length + 4);
		assertEquals(-1, save.readInt());

		// FIRE, two steps right and FIRE open 建党记忆 from the title's third item.
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertEquals(23, GameCanvas.state);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(() -> drawn("??", 0xFF0000, 123, 140), 2000));
		Phone.press(Phone.FIRE);
		// The clip leaves only the entry text's first line in the pattern, so the match holds
		// wherever the scroll has moved it on the screen.
		assertTrue(Phone.waitFor(() -> Phone.shows(Phone.screen(), g -> {
			g.setClip(0, 0, 240, GameCanvas.lineHeight);
			GameCanvas.drawMarkupText(g, ChapterText.entryDetails[0], 120, 60, 0, 0xFFFFFF);
		}, 320), 4000));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.sleep(500);
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 23, 2000));

		// The photos: the first still ??, the second taken; choosing the locked one does nothing.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(() -> drawn("??", 0x00FF00, 120, 115), 2000));
		assertFalse(drawn("??", 0xFF0000, 120, 140));
		Phone.press(Phone.FIRE);
		Phone.sleep(500);
		assertTrue(drawn("??", 0x00FF00, 120, 115));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(() -> !drawn("??", 0xFF0000, 120, 115), 2000));
		Phone.sleep(1000);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.sleep(500);
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 23, 2000));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(3, GameCanvas.state);
	}
}
