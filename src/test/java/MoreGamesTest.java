import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

// 更多游戏 from the title: the phone is asked to open the portal, and the MIDlet ends.
public class MoreGamesTest
{
	@Test
	public void moreGamesOpensThePortalAndEnds()
	{
		// Listens before the boot, so no request is missed.
		Vector requests = Phone.platformRequests();
		Phone.bootToTitle(Phone.RIGHT_SOFT);
		Phone.press(Phone.FIRE);
		// One step right from the first item reaches 更多游戏.
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(() -> GameDoMidlet.instance == null, 3000));
		assertTrue(Phone.waitFor(() -> requests.size() == 1, 3000));
		assertTrue(((String) requests.elementAt(0)).endsWith("http://portal.example/go/game"));
	}
}
