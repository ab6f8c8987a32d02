import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

// 退出 from the title: the question, then the more-games screen whose left soft key opens the portal and ends the MIDlet.
public class QuitTest
{
	@Test
	public void exitAsksThenTheMoreGamesScreenOpensThePortalAndEnds()
	{
		// Listens before the boot, so no request is missed.
		Vector requests = Phone.platformRequests();
		Phone.bootToTitle(Phone.RIGHT_SOFT);
		Phone.press(Phone.FIRE);
		// Left from the first item wraps to the last, 退出.
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 33, 2000));
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 34, 2000));
		// The MIDlet is still running after 0.5 s because the screen waits for its key.
		Phone.sleep(500);
		assertTrue(GameDoMidlet.instance != null);
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.waitFor(() -> GameDoMidlet.instance == null, 3000));
		assertTrue(Phone.waitFor(() -> requests.size() == 1, 3000));
		assertTrue(((String) requests.elementAt(0)).endsWith("http://portal.example/go/game"));
	}
}
