/*
 * Creates the single GameCanvas at construction and passes lifecycle calls to it; startApp waits
 * until the engine exists, then refreshes it and clears the paused flag.
 */
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet
{

	public final void destroyApp(boolean unhandledCondition)
	{
		notifyDestroyed();
	}

	public final void pauseApp()
	{
		engine.pauseGame();
	}

	public final void startApp()
	{
		while(engine == null)
			try {
        Thread.sleep(1);
      }
      catch(InterruptedException e) { }

		engine.refresh();
		GameCanvas.paused = false;
	}

	public cMIDlet()
	{
		instance = this;
		engine = new GameCanvas();
	}

	public static GameCanvas engine;
	public static cMIDlet instance;
}
