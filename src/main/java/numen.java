/*
 * A MIDlet that shows a GameCanvas, runs its game loop on its own thread, stops that loop on pause
 * and ends the application once the loop returns true.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class numen extends MIDlet implements Runnable {
	
	private static GameCanvas screen;
	
	public numen() {
		numen.screen = new GameCanvas();
		Display.getDisplay(this).setCurrent(numen.screen);
	}
	
	public void startApp() {
		// Every startApp call starts a new thread for run(), so the loop runs outside the
		// lifecycle callback.
		new Thread(this).start();
	}
 
	public void pauseApp() {
		numen.screen.stopGameLoop();
		this.notifyPaused();
	}
 
	public void destroyApp(final boolean unconditional) {
		numen.screen.requestExit();
	}
 
	public void run() {
		// The game loop reports true once the player has chosen to quit.
		if(numen.screen.runGameLoop()) {
			this.notifyDestroyed();
		}
	}
	
}
