// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no package registry serves:
// only what the game calls, so that it runs on MicroEmulator.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils
{
	public static DirectGraphics getDirectGraphics(Graphics g)
	{
		// DirectGraphics is a class here, unlike Nokia's API, where it's an interface.
		return new DirectGraphics(g);
	}
}
