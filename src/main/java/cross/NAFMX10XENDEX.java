/*
 * Runs the game as a MIDlet, building the game screen on the first start and reusing it on later
 * starts. The first startApp creates a view with extended keys and a forced back buffer, wraps it
 * in a TitleScreen, attaches this object as the display host, shows it and calls begin. pauseApp
 * forwards to the screen. destroyApp and update both go through shutdown, which releases the
 * screen, clears the shared static instances and tells the platform the MIDlet has ended.
 */
package cross;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.TitleScreen;
import unnamed.GameData;
import unnamed.GameCanvas;
import unnamed.DisplayHost;
import unnamed.GameCanvas2;
import unnamed.GameView;

/**
 * Static instance lets getTrimmedAppProperty reach the MIDlet; it is set in the constructor and
 * cleared in shutdown, so the helper works only between the two.
 */
public class NAFMX10XENDEX extends MIDlet implements DisplayHost {
	public Display display = Display.getDisplay(this);
	public GameCanvas gameScreen;
	public static NAFMX10XENDEX instance;
	public NAFMX10XENDEX() {
		instance = this;
	}
	public void startApp() throws MIDletStateChangeException {
		// A non-null gameScreen means the MIDlet is resuming, so the existing screen is shown
		// again and repainted at once instead of being rebuilt.
		if (gameScreen == null) {
			final boolean first = true;
			if (first) {
				GameView view = new GameCanvas2();
				view.setExtendedKeys(true);
				view.forceBackBuffer();
				gameScreen = new TitleScreen(view);
				gameScreen.attach(this);
				display.setCurrent(gameScreen.getDisplayable());
				gameScreen.begin();
			}
		} else {
			display.setCurrent(gameScreen.getDisplayable());
			gameScreen.getView().repaintNow();
		}
	}
	/**
	 * Returns null when the property is absent, and otherwise the value without leading or
	 * trailing whitespace.
	 */
	public static final String getTrimmedAppProperty(final String key) {
		String s = instance.getAppProperty(key);
		if (s != null) {
			s = s.trim();
		}
		return s;
	}
	public void pauseApp() {
		if (gameScreen != null) {
			gameScreen.pause();
		}
	}
	public void destroyApp(final boolean unconditional) {
		shutdown();
	}
	public Display getDisplay() {
		return display;
	}
	public void shutdown() {
		if (gameScreen != null) {
			gameScreen.release();
		}
		GameData.instance = null;
		instance = null;
		notifyDestroyed();
	}
	public void update() {
		shutdown();
	}
}
