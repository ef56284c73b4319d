/*
 * Holds one rider's run state: counters, contact points, sprites, a Timeline input log and a
 * BikeScene rebuilt on each reset. It also counts how far a moving vector turns. trackMove records
 * the starting quadrant and clears accum, trackMoveReversed adds or subtracts one for each
 * quadrant change, and computeAngle turns the sum into whole turns. totals and pending are
 * eight-slot arrays cleared through setActive.
 */
package unnamed;

public class Stats {
	public int direction;
	public int accum;
	public boolean reversed = false;
	public int throttle;
	public int runCount;
	public int rearSpin;
	public int frontSpin;
	public int contacts;
	public int[] totals;
	public int[] pending;
	public int countdown;
	public int lastX;
	public int score;
	public int boostRecovery;
	public boolean pastFinish;
	public long timeOffset;
	public boolean finished;
	public int boost;
	public BikeScene skeleton;
	public IntPoint frontContact;
	public IntPoint backContact;
	public int tilt;
	public TimedSprite backWheel;
	public TimedSprite frontWheel;
	public TiledSprite head;
	public int wheelieTicks;
	public int landedTicks;
	public Timeline inputLog;
	public boolean active;
	public boolean vertical;
	public boolean hidden;
	public int steadyTicks;
	public Stats(final boolean b) {
		vertical = b;
		frontContact = new IntPoint(0, 0);
		backContact = new IntPoint(0, 0);
		inputLog = new Timeline();
		totals = new int[8];
		pending = new int[8];
	}
	public void setSprites(final TiledSprite head, final TimedSprite backWheel, final TimedSprite frontWheel) {
		this.head = head;
		this.backWheel = backWheel;
		this.frontWheel = frontWheel;
	}
	/**
	 * Passing true keeps totals and clears only pending.
	 */
	public final void setActive(final boolean b) {
		for (int i = 0; i < 8; ++i) {
			if (!b) {
				totals[i] = 0;
			}
			pending[i] = 0;
		}
	}
	public void reset() {
		// runCount and countdown restart at -1 rather than 0.
		runCount = -1;
		// Passing false clears totals as well as pending.
		setActive(false);
		pastFinish = false;
		countdown = -1;
		score = 0;
		boostRecovery = 0;
		lastX = 0;
		frontSpin = 0;
		rearSpin = 0;
		contacts = 0;
		// A new BikeScene is built on every reset, so current vertical and hidden values apply.
		skeleton = new BikeScene(vertical, hidden);
		inputLog.clear();
		finished = false;
		skeleton.addedToScene = false;
		timeOffset = 0L;
		accum = 0;
		reversed = false;
	}
	/**
	 * Starts a fresh count from the quadrant of this move and sets reversed until computeAngle
	 * clears it.
	 */
	public void trackMove(final int x, final int y, final int x2, final int y2) {
		accum = 0;
		direction = directionOf(x, y, x2, y2);
		reversed = true;
	}
	public final void trackMoveReversed(final int n, final int n2, final int n3, final int n4) {
		final int directionOf;
		if (direction != (directionOf = directionOf(n, n2, n3, n4))) {
			// Quadrants 0 to 3 run in order around the circle. Neighbours add their signed
			// difference, and the wrap 3 to 0 counts +1, like 0 to 1. A jump of two quadrants
			// counts one step, down when the number rises and up when it falls.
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
	 * gives 1, 2 gives 0, -7 gives -2. accum is reset only by trackMove.
	 */
	public int computeAngle() {
		reversed = false;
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
