/**
 * Collects key events as bit masks between frames and exposes a snapshot for each frame. onKeyDown
 * and onKeyUp set or clear bits in the accumulators, and latchFrame copies them into pressed and
 * held for wasPressed and isHeld to test. If latchFrame is called once per frame, a press shows
 * for one frame only, while a hold lasts until key-up.
 */
public final class KeyState
{
	public static boolean enabled = true;

	public static int pressed = 0;

	private static int held = 0;

	private static int releaseAccum = 0;

	private static int pressAccum = 0;
	private static int heldAccum = 0;
	
/**
 * Unmapped codes give 0, so their events change nothing; several codes share a bit, e.g. -1 and 1
 * both give 4096.
 */
private static final int keyToMask(int keyCode)
{
	int mask = 0;
	switch (keyCode)
	{
	case -1:
	case 1:
		mask = 4096;
		break;
	case -2:
	case 6:
		mask = 8192;
		break;
	case -3:
	case 2:
		mask = 16384;
		break;
	case -4:
	case 5:
		mask = 32768;
		break;

	case -5:
	case 20:
		mask = 262144;
		break;
	case -21:
	case -6:
	case 21:
		mask = 65536;
		break;
	case -22:
	case -7:
	case 22:
		mask = 131072;
		break;
	case 48:
		mask = 1;
		break;
	case 49:
		mask = 2;
		break;
	case 50:
		mask = 4;
		break;
	case 51:
		mask = 8;
		break;
	case 52:
		mask = 16;
		break;
	case 53:
		mask = 32;
		break;
	case 54:
		mask = 64;
		break;
	case 55:
		mask = 128;
		break;
	case 56:
		mask = 256;
		break;
	case 57:
		mask = 512;
		break;
	case -20:
		mask = 262144;
		break;
	//42  公用游戏键盘[*]
	case 42:
		mask = 2048 ;
		break;
	//35  公用游戏键盘[#]
	case 35:
		mask = 1024 ;
		break;

	}
	return mask;
}

	public static final void clearAccumulators()
	{
		pressAccum = (heldAccum = releaseAccum = 0);
	}

	public static final void latchFrame()
	{
		pressed = pressAccum;
		held = heldAccum;

		pressAccum = (releaseAccum = 0);
	}

	public static final void clearFrame()
	{
		held = (pressed = 0);
	}

	public static final boolean wasPressed(int mask)
	{
		return (pressed & mask) != 0;
	}

	public static final boolean isHeld(int mask)
	{
		return (held & mask) != 0;
	}

	public static final void onKeyDown(int keyCode)
	{
		// While disabled, any key event wipes the accumulators instead of recording.
		if (!enabled)
		{
			clearAccumulators();
			return;
		}
		int mask = keyToMask(keyCode);
		pressAccum |= mask;
		heldAccum |= mask;
	}

	public static final void onKeyUp(int keyCode)
	{
		if (!enabled)
		{
			clearAccumulators();
			return;
		}
		int mask = keyToMask(keyCode);
		releaseAccum |= mask;
		// XOR with all ones is bitwise NOT, so only this key's held bit is cleared.
		heldAccum &= (mask ^ 0xFFFFFFFF);
	}
}
