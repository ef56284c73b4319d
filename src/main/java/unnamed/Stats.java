package unnamed;

public class Stats {
	public int direction;
	public int accum;
	public boolean pending = false;
	public int holdCount;
	public int lastIndex;
	public int prevTouched;
	public int lastFired;
	public int fireCount;
	public int[] historyX;
	public int[] historyY;
	public int startTicks;
	public int startX;
	public int startY;
	public int stepSize;
	public boolean moving;
	public long lastTime;
	public boolean released;
	public int pressed;
	public BikeScene keyState;
	public IntPoint startPoint;
	public IntPoint endPoint;
	public int minStep;
	public TimedSprite leftTarget;
	public TimedSprite rightTarget;
	public TiledSprite owner;
	public int maxStep;
	public int sampleCount;
	public Timeline history;
	public boolean inverted;
	public boolean vertical;
	public boolean flagged;
	public int threshold;
	public Stats(final boolean b) {
		vertical = b;
		startPoint = new IntPoint(0, 0);
		endPoint = new IntPoint(0, 0);
		history = new Timeline();
		historyX = new int[8];
		historyY = new int[8];
	}
	public void setTargets(final TiledSprite owner, final TimedSprite leftTarget, final TimedSprite rightTarget) {
		this.owner = owner;
		this.leftTarget = leftTarget;
		this.rightTarget = rightTarget;
	}
	/**
	 * Passing true keeps historyX and clears only historyY.
	 */
	public final void clearHistory(final boolean b) {
		for (int i = 0; i < 8; ++i) {
			if (!b) {
				historyX[i] = 0;
			}
			historyY[i] = 0;
		}
	}
	public void reset() {
		lastIndex = -1;
		clearHistory(false);
		moving = false;
		startTicks = -1;
		startY = 0;
		stepSize = 0;
		startX = 0;
		lastFired = 0;
		prevTouched = 0;
		fireCount = 0;
		// A new BikeScene is built on every reset, so current vertical and flagged values apply.
		keyState = new BikeScene(vertical, flagged);
		history.clear();
		released = false;
		keyState.addedToScene = false;
		lastTime = 0L;
		accum = 0;
		pending = false;
	}
	public void start(final int x, final int y, final int x2, final int y2) {
		accum = 0;
		direction = directionOf(x, y, x2, y2);
		pending = true;
	}
	public final void update(final int n, final int n2, final int n3, final int n4) {
		final int directionOf;
		// Adjacent quadrants add their difference. The 3 to 0 wrap counts as +1 and 0 to 3 as -1,
		// so direction stays consistent; opposite quadrants count as one step.
		if (direction != (directionOf = directionOf(n, n2, n3, n4))) {
			if (Math.abs(directionOf - direction) == 1) {
				accum += directionOf - direction;
			} else if (directionOf > direction) {
				--accum;
			} else {
				++accum;
			}
			direction = directionOf;
		}
	}
	/**
	 * Four quadrant changes make one turn. Magnitudes are pushed away from zero before dividing: 3
	 * gives 1, 2 gives 0, -7 gives -2. accum is reset only by start.
	 */
	public int consumeSteps() {
		pending = false;
		if (accum > 0) {
			++accum;
		}
		if (accum < 0) {
			--accum;
		}
		return accum / 4;
	}
	// quadrant of the vector from (n, n2) to (n3, n4)
	private final int directionOf(final int n, final int n2, final int n3, final int n4) {
		final int n5 = n3 - n;
		if (n4 - n2 <= 0) {
			int n6;
			if (n5 >= 0) {
				n6 = 0;
			} else {
				n6 = 1;
			}
			return n6;
		}
		int n7;
		if (n5 >= 0) {
			n7 = 3;
		} else {
			n7 = 2;
		}
		return n7;
	}
}
