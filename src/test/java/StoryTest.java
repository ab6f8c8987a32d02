/*
 * Follows the chapter on a single boot, with tests in name order so that each starts where the
 * last ended. The path runs from 开始游戏 through the intro, the interview and its branch, walking the
 * map, talking to the NPC and photography, back to the title. Every step is checked by
 * GameCanvas.state, by script variables or by matching drawn text against the screen. The last
 * test stands alone and checks MapLayer's bounds directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The story from 开始游戏 to the chapter's end, one boot for all its jobs in their order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest
{
	private static final int WHITE = 0xFFFFFF;

	@BeforeClass
	public static void bootToTitle()
	{
		Phone.bootToTitle(Phone.RIGHT_SOFT);
	}

	private static boolean textBoxShown(String text)
	{
		// The text box is matched at width 220 and at any height, since the box's position is not
		// fixed by the test.
		return Phone.shows(Phone.screen(), g -> GameCanvas.drawMarkupText(g, text, 220, 0, 0, WHITE), 320);
	}

	@Test
	public void test1StartGamePlaysTheIntroThenOpensTheChapter()
	{
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		// State 28 comes first, and the intro may take up to 70 s to reach 8. FIRE then shows the
		// mission text (9) before 5 and the chapter's opening box on 14.
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 28, 2000));
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 8, 70000));
		Phone.sleep(3000);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 9, 6000));
		assertTrue(Phone.waitFor(() -> Phone.shows(Phone.screen(),
				g -> GameCanvas.drawMarkupText(g, "奉命去北大红楼采访陈独秀先生。", 230, 5, 0, 15776512), 320), 6000));
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 5, 8000));
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 14, 3000));
		assertTrue(textBoxShown("北大红楼，陈独秀先生的办公室。"));
	}

	@Test
	public void test2InterviewTypesTheDialogsAndTheAnswerTakesItsBranch()
	{
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 6, 5000));
		assertTrue(Phone.speakerShown("陈独秀"));
		// Two screens 200 ms apart differ while the dialog types. After FIRE completes it they
		// match, and a second FIRE reaches the choice (11).
		int[] typing = Phone.screen();
		Phone.sleep(200);
		assertFalse(Arrays.equals(typing, Phone.screen()));
		Phone.press(Phone.FIRE);
		int[] complete = Phone.screen();
		Phone.sleep(200);
		assertTrue(Arrays.equals(complete, Phone.screen()));
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 11, 3000));

		// The second answer sets zx at once. After its dialogs js1 is 1 and the info list (24) is
		// open.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 6, 3000));
		assertEquals(1, Phone.variable("zx"));
		Phone.finishDialogs();
		assertEquals(1, Phone.variable("js1"));
		assertEquals(24, GameCanvas.state);

		// The unlocked entry's text scrolls up once it is chosen.
		Phone.sleep(1000);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(() -> Phone.shows(Phone.screen(), g -> {
			g.setClip(0, 0, 240, GameCanvas.lineHeight);
			GameCanvas.drawMarkupText(g, ChapterText.entryDetails[0], 120, 60, 0, WHITE);
		}, 320), 4000));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 6, 3000));
	}

	@Test
	public void test3MapWalksInsideItAndTalkingToTheNpcRunsItsScript()
	{
		Phone.finishDialogs();
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 16, 10000));
		Hero hero = GameCanvas.hero;
		// Each direction, by its arrow and by its digit.
		int[][] keys = {{Phone.RIGHT, 1, 0}, {54, 1, 0}, {Phone.LEFT, -1, 0}, {52, -1, 0},
				{Phone.DOWN, 0, 1}, {56, 0, 1}, {Phone.UP, 0, -1}, {50, 0, -1}};
		for (int i = 0; i < keys.length; i++) {
			int x = hero.posX, y = hero.posY;
			Phone.hold(keys[i][0], 300);
			assertTrue("key " + keys[i][0], Integer.signum(hero.posX - x) == keys[i][1] && Integer.signum(hero.posY - y) == keys[i][2]);
		}
		// The hero stays on the map's ground: above its bottom, below its top, inside its ends.
		Phone.hold(Phone.UP, 1500);
		assertTrue(hero.posY - 16 > 160 && hero.posY - 16 < 170);
		Phone.hold(Phone.DOWN, 2500);
		assertTrue(hero.posY - 8 < 320 && hero.posY - 8 > 310);
		Phone.hold(Phone.LEFT, 2500);
		assertTrue(hero.posX - 9 > 0 && hero.posX < 20);
		Phone.hold(Phone.RIGHT, 4000);
		assertTrue(hero.posX + 8 < 480 && hero.posX > 460);

		// Talking needs the hero to touch the NPC (at 330, 240).
		Phone.hold(Phone.UP, 1000);
		Phone.hold(Phone.DOWN, 250);
		Phone.press(53);
		Phone.sleep(500);
		assertEquals(16, GameCanvas.state);
		Phone.walkTo(330, 240);
		Phone.press(53);
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 6, 2000));
		assertTrue(Phone.speakerShown("李大钊"));
	}

	@Test
	public void test4PhotographyMissesThenHitsAndAddsThePhoto()
	{
		Phone.finishDialogs();
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 10, 3000));
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 13, 4000));
		// FIRE without focusing fails: state 10 shows 拍照失败 and then returns to the camera.
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 10, 2000));
		assertTrue(textBoxShown("拍照失败"));
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 13, 4000));

		Phone.focusAndShoot();
		assertEquals(7, GameCanvas.state);
		// The photo list: the first photo is still locked, the second is the one just taken.
		assertTrue(Phone.waitFor(() -> {
			int[] list = Phone.screen();
			return Phone.shows(list, g -> { g.setColor(0xFF0000); g.drawString("??", 120, 115, 0); }, 0)
					&& !Phone.shows(list, g -> { g.setColor(0x00FF00); g.drawString("??", 120, 140, 0); }, 0);
		}, 3000));
		// The photo view closes back to the story (14), now on /kuaimen.mid.
		Phone.press(Phone.FIRE);
		Phone.sleep(500);
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 14, 3000));
		assertEquals("/kuaimen.mid", MusicPlayer.getInstance().trackPath);
	}

	@Test
	public void test5TheChapterEndsBackOnTheTitle()
	{
		assertTrue(Phone.waitFor(() -> textBoxShown("第一章 完"), 8000));
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 3, 8000));
		// Back on the title, the blinking line must light within 2 s.
		assertTrue(Phone.waitFor(() -> Phone.lit(Phone.screen(), 280, 305), 2000));
	}

	@Test
	public void test6MapLayerFitsBetweenItsGroundAndItsEdges()
	{
		MapLayer map = new MapLayer(1);
		assertEquals(480, map.width);
		// The box from (1, 161) to (479, 319) fits; moving any one side out by a single pixel, to
		// 0, 160, 480 or 320, does not.
		assertTrue(map.fitsWithin(1, 161, 479, 319));
		assertFalse(map.fitsWithin(0, 161, 479, 319));
		assertFalse(map.fitsWithin(1, 160, 479, 319));
		assertFalse(map.fitsWithin(1, 161, 480, 319));
		assertFalse(map.fitsWithin(1, 161, 479, 320));
	}
}
