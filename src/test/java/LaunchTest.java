/*
 * Boots the game once in MicroEmulator through Phone and runs its tests in name order, each one
 * starting on the title menu where the one before left it. Because the boot is shared, the menu
 * cursor is tracked in menuItem, and choose steps it right with the menu's wrap of six. test1 must
 * run first: it answers the sound prompt, reaches the title and records where the cursor ended.
 * The tests read GameCanvas.state and MusicPlayer's track and volume to see each screen come and
 * go.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

// The launch and the title menu's jobs that stay in the game, one boot for them all.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LaunchTest
{
	/**
	 * The title cursor's position as the tests believe it. Any test that moves the cursor without
	 * choose must set it before returning, as test1 sets 5 and test5 sets 4.
	 */
	private static int menuItem;

	@BeforeClass
	public static void boot()
	{
		Phone.boot();
	}

	// Moves the title menu's cursor right to the item (of six) and chooses it.
	private static void choose(int item)
	{
		// Example: with the cursor on 5, choose(2) presses RIGHT three times (5, 0, 1, 2). The
		// modulo keeps the count in step with the menu's own wrap.
		while (menuItem != item) {
			Phone.press(Phone.RIGHT);
			menuItem = (menuItem + 1) % 6;
		}
		Phone.press(Phone.FIRE);
	}

	@Test
	public void test1LaunchAsksForSoundThenBlinksTheTitleUntilAKey()
	{
		// The prompt is still up 2.5 s later, so it waits for a key; the left soft key turns the
		// sound on and starts /gplus.mid.
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 1, 5000));
		Phone.sleep(2500);
		assertEquals(1, GameCanvas.state);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals("/gplus.mid", MusicPlayer.getInstance().trackPath);
		// States 2, 15 and 3 must come in this order, and the title ends on /main.mid at volume
		// 40.
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 2, 5000));
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 15, 10000));
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 3, 15000));
		assertEquals("/main.mid", MusicPlayer.getInstance().trackPath);
		assertEquals(40, MusicPlayer.getInstance().volume);

		// Fourteen samples over about 1.4 s must catch rows 280..305 both lit and dark, which
		// proves the line blinks.
		boolean shown = false, hidden = false;
		for (int i = 0; i < 14; i++) {
			if (Phone.lit(Phone.screen(), 280, 305)) {
				shown = true;
			} else {
				hidden = true;
			}
			Phone.sleep(100);
		}
		assertTrue(shown && hidden);
		Phone.press(Phone.FIRE);
		// After FIRE the line must stay dark for 0.8 s.
		for (int i = 0; i < 8; i++) {
			assertFalse(Phone.lit(Phone.screen(), 280, 305));
			Phone.sleep(100);
		}
		// Left from the first item wraps to the sixth, 退出; six steps right come back to it.
		Phone.press(Phone.LEFT);
		for (int i = 0; i < 6; i++) {
			Phone.press(Phone.RIGHT);
		}
		Phone.press(Phone.FIRE);
		// The exit question sets exitConfirm; the right soft key declines it, leaving the cursor
		// on the sixth item, 退出.
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 33, 2000));
		assertTrue(GameDoMidlet.gameCanvas.exitConfirm);
		assertTrue(Phone.showsText(Phone.screen(), "是否退出游戏?", 0xFFFFFF));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 3, 2000));
		menuItem = 5;
	}

	@Test
	public void test2SettingsToggleTheSoundAndTheMusic()
	{
		// Each FIRE flips the volume between 0 and 40, and turning the sound back on keeps
		// /main.mid playing.
		choose(2);
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 20, 2000));
		assertTrue(Phone.showsText(Phone.screen(), "声音：开", 15776512));
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(() -> MusicPlayer.getInstance().volume == 0, 2000));
		assertTrue(Phone.showsText(Phone.screen(), "声音：关", 15776512));
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(() -> MusicPlayer.getInstance().volume == 40, 2000));
		assertEquals("/main.mid", MusicPlayer.getInstance().trackPath);
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 3, 2000));
	}

	@Test
	public void test3HelpScrollsItsText()
	{
		choose(3);
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 21, 2000));
		// Two screens taken 300 ms apart must differ, which proves the help text is scrolling.
		Phone.sleep(3000);
		int[] before = Phone.screen();
		assertTrue(Phone.showsText(before, "5键/导航确认键", 0xFFFFFF));
		Phone.sleep(300);
		assertFalse(java.util.Arrays.equals(before, Phone.screen()));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 3, 2000));
	}

	@Test
	public void test4AboutShowsTheSuiteVersion()
	{
		choose(4);
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 22, 2000));
		assertTrue(Phone.waitFor(() -> Phone.showsText(Phone.screen(), " 1.0.0", 0xFFFFFF), 8000));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 3, 2000));
	}

	@Test
	public void test5TouchActsAsTheKeysItsAreasMapTo()
	{
		// From the menu's fifth item, 关于: the right corner steps to 退出, the middle chooses it.
		choose(4);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(() -> GameCanvas.state == 3, 2000);
		// The same tap at (225, 305) steps the menu on the title but declines the exit question.
		Phone.tap(225, 305);
		Phone.tap(120, 305);
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 33, 2000));
		Phone.tap(225, 305);
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 3, 2000));
		Phone.tap(15, 305);
		Phone.tap(120, 305);
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 22, 2000));
		Phone.tap(225, 305);
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 3, 2000));
		menuItem = 4;
	}

	@Test
	public void test6PauseShowsTheShareScreenUntilAKeyAndBringsTheMusicBack() throws Exception
	{
		// As the window does on minimise and restore.
		MIDletAccess midlet = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
		// Pausing mutes at once. On resume the share screen holds inTransition, and the music
		// stays off until a key brings back volume 40 on the title.
		midlet.pauseApp();
		assertEquals(0, MusicPlayer.getInstance().volume);
		Phone.sleep(1500);
		midlet.startApp();
		Phone.sleep(1000);
		assertTrue(GameDoMidlet.gameCanvas.inTransition);
		assertTrue(Phone.showsText(Phone.screen(), "www.share.example分享", 0xFFFFFF));
		assertEquals(0, MusicPlayer.getInstance().volume);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(() -> !GameDoMidlet.gameCanvas.inTransition, 2000));
		assertEquals(40, MusicPlayer.getInstance().volume);
		assertEquals(3, GameCanvas.state);
	}
}
