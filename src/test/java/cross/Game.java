package cross;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless runner, in this JVM, with the game's device
 * profile, and drives it through its own canvas. The game's classes live in the emulator's
 * MIDlet class loader, so they are reached by reflection.
 */
public final class Game {
	/**
	 * Key codes sent straight to the canvas; type sends digits as their characters.
	 */
	public static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, UP = -11, DOWN = -12, LEFT = -13, RIGHT = -14, FIRE = -15;

	private Game() {
	}

	/** Starts the MIDlet and waits until its screens are built; rms is "memory" or "file". */
	public static Object start(String rms) throws Exception {
		org.microemu.log.Logger.removeAllAppenders();
		Headless.main(new String[] { "--rms", rms, "--device", "device/cross.xml", "cross.NAFMX10XENDEX" });
		// ready alone is not enough: run sets it before the main menu is pushed.
		waitUntil(() -> engine() != null && (Boolean) get(engine(), "ready") && get(engine(), "currentScreen") != null, 20000);
		return engine();
	}

	public static DisplayAccess display() {
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		return access == null ? null : access.getDisplayAccess();
	}

	public static Object midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	/** The TitleScreen that the MIDlet made. */
	public static Object engine() {
		Object m = midlet();
		return m == null ? null : get(m, "gameScreen");
	}

	public static Object current() {
		return get(engine(), "currentScreen");
	}

	public static Object screen(int n) {
		return Array.get(get(engine(), "screens"), n);
	}

	public static boolean on(int n) {
		return current() == screen(n);
	}

	/** Waits until list screen n is on top and its opening animation is over (keys wait till then). */
	public static void menu(int n) throws Exception {
		try {
			waitUntil(() -> on(n) && (Integer) get(current(), "animRemaining") <= 0, 5000);
		} catch (AssertionError e) {
			throw new AssertionError("screen " + n + " not open; on " + get(engine(), "currentIndex"));
		}
	}

	/** Presses and releases a key on the game's canvas, then lets two frames pass. */
	public static void press(int key) throws InterruptedException {
		display().keyPressed(key);
		frames(2);
		display().keyReleased(key);
		// a list takes a key again only after a frame has seen it released
		frames(3);
	}

	/** Holds a key for the given number of frames. */
	public static void hold(int key, int frames) throws InterruptedException {
		display().keyPressed(key);
		frames(frames);
		display().keyReleased(key);
		frames(1);
	}

	public static void type(String keys) throws InterruptedException {
		for (int i = 0; i < keys.length(); i++) {
			press(keys.charAt(i));
		}
	}

	public static void frames(int n) throws InterruptedException {
		// Assumes about 70 ms per frame.
		Thread.sleep(70L * n);
	}

	public interface Check {
		boolean ok() throws Exception;
	}

	public static void waitUntil(Check check, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			try {
				if (check.ok()) {
					return;
				}
			} catch (RuntimeException e) {
				// not there yet
			}
			// The check is tried at least once. An exception counts as not there yet.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(50);
		}
	}

	/** Reads a field, searching the class and its superclasses; a Class reads a static field. */
	public static Object get(Object o, String name) {
		try {
			Field f = field(o instanceof Class ? (Class<?>) o : o.getClass(), name);
			// A static field is read with a null receiver.
			return f.get(o instanceof Class ? null : o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void set(Object o, String name, Object value) {
		try {
			field(o instanceof Class ? (Class<?>) o : o.getClass(), name).set(o instanceof Class ? null : o, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Calls a method by name and argument count; a Class calls a static method. */
	public static Object call(Object o, String name, Object... args) {
		try {
			for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
				for (Method m : c.getDeclaredMethods()) {
					// Matched by name and argument count only. The subclass is searched first; for
					// overloads of equal count, the first listed wins.
					if (m.getName().equals(name) && m.getParameterCount() == args.length) {
						m.setAccessible(true);
						// a method handle, as Method.invoke after 15 calls makes an accessor class
						// that the MIDlet class loader cannot load
						java.lang.invoke.MethodHandle h = java.lang.invoke.MethodHandles.lookup().unreflect(m);
						// A static method's handle is called unbound.
						return (o instanceof Class ? h : h.bindTo(o)).invokeWithArguments(args);
					}
				}
			}
		} catch (RuntimeException e) {
			// Passed on as is, so waitUntil treats it as not there yet.
			throw e;
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
		throw new RuntimeException("no method " + name);
	}

	/** A class of the game, from the MIDlet's class loader. */
	public static Class<?> gameClass(String name) {
		try {
			// Initialises the class in the MIDlet's loader, running its static initialisers there.
			return Class.forName("unnamed." + name, true, midlet().getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public static String string(int id) {
		return (String) call(gameClass("ItemNames"), "getString", id);
	}

	private static Field field(Class<?> c, String name) throws NoSuchFieldException {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look further up
			}
		}
		throw new NoSuchFieldException(name);
	}
}
