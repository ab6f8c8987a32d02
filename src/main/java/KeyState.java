public final class KeyState
{
	public static boolean enabled = true;

	public static int pressed = 0;

	private static int held = 0;

	private static int releaseAccum = 0;

	private static int pressAccum = 0;
	private static int heldAccum = 0;
	
private static final int keyToMask(int KeyCode)
{
	int i = 0;
	switch (KeyCode)
	{
	case -1:
	case 1:
		i = 4096;
		break;
	case -2:
	case 6:
		i = 8192;
		break;
	case -3:
	case 2:
		i = 16384;
		break;
	case -4:
	case 5:
		i = 32768;
		break;

	case -5:
	case 20:
		i = 262144;
		break;
	case -21:
	case -6:
	case 21:
		i = 65536;
		break;
	case -22:
	case -7:
	case 22:
		i = 131072;
		break;
	case 48:
		i = 1;
		break;
	case 49:
		i = 2;
		break;
	case 50:
		i = 4;
		break;
	case 51:
		i = 8;
		break;
	case 52:
		i = 16;
		break;
	case 53:
		i = 32;
		break;
	case 54:
		i = 64;
		break;
	case 55:
		i = 128;
		break;
	case 56:
		i = 256;
		break;
	case 57:
		i = 512;
		break;
	case -20:
		i = 262144;
		break;
	//42  公用游戏键盘[*]
	case 42:
		i = 2048 ;
		break;
	//35  公用游戏键盘[#]
	case 35:
		i = 1024 ;
		break;

	}
	return i;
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
		heldAccum &= (mask ^ 0xFFFFFFFF);
	}
}
