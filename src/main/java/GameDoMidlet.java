/*
 * Runs the game as a MIDlet. The first startApp creates the shared canvas and shows it, and later
 * calls resume it. pauseApp hides the canvas, and quit ends the MIDlet and clears both statics.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameDoMidlet
  extends MIDlet
{

	static GameDoMidlet instance;
	static GameCanvas gameCanvas;
	ArithmeticTrap trap;
	
public GameDoMidlet()
{
	// Stored so that the static quit can reach this MIDlet.
	instance = this;
	trap = new ArithmeticTrap();
}

	
  protected final void destroyApp(boolean unconditional) {}

	protected final void pauseApp()
	{
		if (gameCanvas != null) {
			gameCanvas.hideNotify();
		  }
	}

	protected final void startApp()throws MIDletStateChangeException
	{
		if (gameCanvas == null) {
			gameCanvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(gameCanvas);
		  }
		else {
			gameCanvas.showNotify();
    }
	}
	
	public static final void quit()
	{
		instance.notifyDestroyed();
		gameCanvas = null;
		instance = null;
	}
}
