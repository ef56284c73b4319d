package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The engine: keeps the screen stack, receives the view's paint and key callbacks and runs the
 * frame loop on its own thread. Screen changes are requested with navigateTo and carried out by
 * the loop before the next frame.
 */
public abstract class GameCanvas implements Screen, Runnable {
	public GameView view;
	public DisplayHost host;
	public Stage[] screens;
	public Stage[] screenStack;
	public int stackSize;
	public Stage currentScreen;
	/**
	 * Index in screens of currentScreen, found by search in change. It stays -1 when the top
	 * screen is not in screens.
	 */
	public int currentIndex = -1;
	// screen opened over the main menu once loading ends; -1 for none
	public int nextIndex = -1;
	public boolean ready;
	public Stage loadingScreen;
	public int width;
	public int height;
	public int canvasWidth;
	public int canvasHeight;
	public int screenWidth;
	public int screenHeight;
	public static String statusMessage;
	public static boolean keyRepeat;
	public static int frameTimeMs;
	public int accentColor;
	public int lineHeight;
	/**
	 * At most two pending requests; navigateTo decides which are kept.
	 */
	private int[] requests = new int[2];
	private int requestCount;
	private boolean running;
	private String busyText;
	private int busySteps;
	private int busyCount;

	public GameCanvas(GameView view) {
		this.view = view;
		width = canvasWidth = screenWidth = view.getViewWidth();
		height = canvasHeight = screenHeight = view.getViewHeight();
		view.setListener(this);
	}

	public void attach(DisplayHost host) {
		this.host = host;
	}

	public DisplayHost getHost() {
		return host;
	}

	public GameView getView() {
		return view;
	}

	public Displayable getDisplayable() {
		return view.getCanvas();
	}

	public void begin() {
		running = true;
		new Thread(this).start();
	}

	public void pause() {
		onSignal(1);
	}

	public void release() {
		running = false;
	}

	public void run() {
		createScreen(0);
		loadingScreen.start(this);
		// buildScreens, run by the loading screen, sets ready when the screens exist
		while (!ready) {
			redraw();
			sleep();
		}
		loadingScreen.stop();
		// screens[0] is pushed first so it is the bottom of the stack, the screen that -3 returns
		// to.
		change(0);
		if (nextIndex >= 0) {
			change(nextIndex);
		}
		while (true) {
			applyRequests();
			// release() ends the loop here, after pending changes and before another frame. The
			// current screen is not stopped.
			if (!running) {
				return;
			}
			currentScreen.update(view.getKeyStates());
			redraw();
			sleep();
		}
	}

	private void sleep() {
		try {
			Thread.sleep(frameTimeMs);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * n >= 0 opens screens[n] over the current one, -2 closes the current one, -1 leaves the game
	 * and -3 returns to the main menu. A request made while one is pending is dropped (QuitScreen
	 * asks twice on one key), except that a push of another screen follows a pending push
	 * (RaceScreen opens 14 and then 4 over it).
	 */
	public synchronized void navigateTo(int n) {
		// Pending [14] and n = 4 stores both. A third request is always dropped because
		// requestCount is then 2.
		if (requestCount == 0 || requestCount == 1 && n >= 0 && requests[0] >= 0 && n != requests[0]) {
			requests[requestCount++] = n;
		}
	}

	/**
	 * Asks to close the screens above screens[n]; answers whether screens[n] is on the stack.
	 */
	public boolean openScreen(int n) {
		if (!hasScreen(n)) {
			return false;
		}
		// -3 - n returns to screens[n], so -3 is the main menu
		navigateTo(-3 - n);
		return true;
	}

	public boolean hasScreen(int n) {
		for (int i = 0; i < stackSize; i++) {
			if (screenStack[i] == screens[n]) {
				return true;
			}
		}
		return false;
	}

	public Stage getItem(int n) {
		return screens[n];
	}

	public Stage currentScreen() {
		return currentScreen;
	}

	private void applyRequests() {
		int n;
		while (true) {
			synchronized (this) {
				if (requestCount == 0) {
					return;
				}
				n = requests[0];
				// The second request moves forward; the stale copy left in requests[1] lies beyond
				// requestCount.
				requests[0] = requests[1];
				requestCount--;
			}
			// Runs outside the lock, so key callbacks can still request while screens start and
			// stop. Their requests are taken by this same loop.
			change(n);
		}
	}

	private void change(int n) {
		if (n == -1) {
			host.update();
			return;
		}
		if (n >= 0) {
			if (currentScreen != null) {
				// The covered screen is only deactivated; it stays on the stack and is not
				// stopped.
				currentScreen.setActive(false);
			}
			screenStack[stackSize++] = screens[n];
		} else {
			// -2 closes just the top screen.
			int depth = stackSize - 1;
			if (n < -2) {
				// Counts down to the slot just above screens[-3 - n]. With stack [0, 1, 27] and n
				// = -3 it stops at 1, so 27 and 1 close. The screen must be on the stack, which
				// openScreen checks with hasScreen.
				for (depth = stackSize; screenStack[depth - 1] != screens[-3 - n]; depth--);
			}
			// The bottom screen is never closed; -2 with one screen only reactivates it.
			while (stackSize > Math.max(depth, 1)) {
				Stage top = screenStack[--stackSize];
				screenStack[stackSize] = null;
				top.setActive(false);
				top.stop();
			}
		}
		currentScreen = screenStack[stackSize - 1];
		for (currentIndex = screens.length - 1; currentIndex >= 0 && screens[currentIndex] != currentScreen; currentIndex--);
		// Only a pushed screen is started. A screen uncovered by a pop is just made active again.
		if (n >= 0) {
			currentScreen.start(this);
		}
		// checkTransition clears the soft labels around a race; the screen and setSoftLabels set them
		checkTransition();
		currentScreen.setActive(true);
		setSoftLabels();
	}

	public void paint(Graphics g) {
		int top = stackSize - 1;
		int i = top;
		// a screen of status 1 is drawn over the screen below it
		while (i > 0 && screenStack[i].getStatus() == 1) {
			i--;
		}
		if (i < 0 && loadingScreen != null) {
			loadingScreen.paint(g);
		}
		for (; i >= 0 && i <= top; i++) {
			screenStack[i].paint(g);
		}
		g.setClip(0, 0, width, height);
		drawHud(g);
		if (busyText != null) {
			int boxHeight = lineHeight << 1;
			// Shift binds after minus, so the box is centred. With height 320 and lineHeight 16
			// the box is 32 high at y 144.
			int y = height - boxHeight >> 1;
			g.setColor(0);
			g.fillRect(10, y, width - 20, boxHeight);
			g.setColor(accentColor);
			// drawRect covers one pixel more than its size, hence width - 21 and boxHeight - 1 to
			// match the fill.
			g.drawRect(10, y, width - 21, boxHeight - 1);
			g.setFont(Font.getDefaultFont());
			g.drawString(busyText, width >> 1, y + 2, Graphics.TOP | Graphics.HCENTER);
			if (busySteps > 0) {
				// Bar width scales with the steps done, capped at full. With width 240 and 3 of 6
				// steps it is 105 pixels.
				g.fillRect(15, y + lineHeight + 4, (width - 30) * Math.min(busyCount, busySteps) / busySteps, lineHeight - 8);
			}
		}
	}

	/**
	 * Opens a progress box of the given number of steps; adjustBusy(n) moves it on by n steps and
	 * adjustBusy(-1) closes it. Each call repaints at once.
	 */
	public void showBusy(String text, int steps) {
		busyText = text;
		busySteps = steps;
		busyCount = 0;
		redraw();
	}

	public void adjustBusy(int n) {
		if (n < 0) {
			busyText = null;
		} else {
			busyCount += n;
		}
		redraw();
	}

	public void redraw() {
		view.repaintNow();
	}

	public void onSoftKeyPressed(int key) {
		// Soft key 0xf000 goes to onKeyEvent like any other key. Every other soft key acts as back
		// when handleBack agrees.
		if (key == 0xf000) {
			onKeyEvent(key);
		} else if (handleBack()) {
			navigateTo(-2);
		}
	}

	public void onKeyPressed(int key) {
		onKeyEvent(key);
	}

	public void onKeyReleased(int key) {
	}

	public void onSoftKeyReleased(int key) {
	}

	public void onVisibilityChanged(int change) {
		// Change 1 raises the same signal as pause().
		if (change == 1) {
			onSignal(1);
		}
	}

	public void onKeyEvent(int key) {
		checkCheat(key);
	}

	// makes loadingScreen when n is 0
	public abstract int createScreen(int n);

	// answers true when the back key should close the current screen
	public abstract boolean handleBack();

	public abstract void checkCheat(int key);

	public abstract void onSignal(int signal);

	public abstract void drawHud(Graphics g);

	public abstract void setSoftLabels();

	public abstract void checkTransition();

	public abstract int getSetting(int id);

	public abstract void setSetting(int id, int value);

	public abstract String getString(String key);

	public abstract void setString(String key, String value);

	public abstract void saveSettings();

	public abstract boolean isFullScreen();

	public abstract void onMenuChanged(int id);

	public abstract void vibrate(int duration);
}
