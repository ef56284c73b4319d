/*
 * Runs one race level: loadLevel builds the sprites, track, riders, obstacles and particle lists,
 * update steps each active rider's physics skeleton from the key bits, and paint moves the camera
 * and draws the scene, HUD, progress markers and the 3-2-1 countdown. The countdown field is
 * shared by both sides: paint lowers it, its intro phase at 32 pans the camera, and reaching below
 * zero calls startRace, which sets the racing flag that update waits for. Rider 0 records its
 * inputs while a rider whose input log is in state 2 replays stored inputs instead. Particles live
 * in four pooled singly linked lists that paint2 advances and draws. The lifecycle is start, then
 * setActive(true) to trigger loading, then repeated update and paint calls; handleFinish saves
 * results and stop drops the level data.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each instance is handed to the scene panel through attach and to every rider skeleton through
 * start. All world coordinates are fixed point with 10 fraction bits, so a shift right by 10 gives
 * pixels.
 */
public class RaceScreen extends Widget implements Stage {
  public GameCanvas display;
  /**
   * Top-left camera corner in fixed units; paint clamps scrollX to [0, mapWidth - viewWidth] and
   * scrollY only from above, so viewY can go negative.
   */
  public int scrollX = 0;
  public int scrollY = 0;
  public int viewWidth;		// the width of the displayed map area
  public int viewHeight;	// the height of the displayed map area
  /**
   * Map size in fixed units, set in loadLevel from the track's pixel size shifted left by 10.
   */
  public int mapWidth;
  public int mapHeight;
  /**
   * Fixed-unit x the front hub must pass; taken from the second-to-last entry of the level's
   * startPoints.
   */
  public int finishLine;
  private MapRenderer mapRenderer;
  private Image background;
  private IntPoint origin = new IntPoint(0, 0);
  /**
   * Throttle range; initRider starts a rider at the midpoint, 8192 + (16384 >> 1) = 16384, which
   * equals restThrottle, so a fresh rider has no lean push.
   */
  private int maxThrottle = 24576;
  private int minThrottle = 8192;
  private int restThrottle = 16384;
  /**
   * Divisor that turns a throttle offset from restThrottle into the push strength used in
   * applyInput.
   */
  private int throttleStep = 16;
  /**
   * Index of the level last loaded; -1 forces the next setActive(true) on a ready screen to
   * reload, and a change of index recentres the camera at the map's right end.
   */
  private int lastTrack = -1;
  public boolean introPlaying;
  public boolean suspended;
  /**
   * 32 holds the intro camera pan; paint then counts down and shows the 3, 2, 1 and go frames at
   * 30, 20, 10 and 0, and below zero starts the race.
   */
  public int countdown;
  private Font font;
  public Panel scene;
  public TrackPath track;
  /**
   * Sentinel head of the free list of recycled particles; spawnParticle takes from it and
   * recycleParticle returns to it.
   */
  private final PhysicsBody particlePool = new PhysicsBody();

  /**
   * Four sentinel heads, one per particle layer: 0 dust and debris specks, 1 flames, 2 trick
   * icons, 3 smoke.
   */
  private PhysicsBody[] particleLists;

  /**
   * Per-layer value added to each particle's vertical step every move, acting as gravity; the
   * negative entry makes layer 3 drift upward, and layer 0 is quartered on track types A and C.
   */
  private final int[] layerOffsets = { 640, 0, 640, -500 };
  public TiledSprite trickIcons;
  public TiledSprite flameSprite;
  public TiledSprite smokeSprite;
  public Hud hud;
  public Image redFlag;
  public Image goalImage;
  private TiledSprite countdownSprite;
  private TiledSprite markerSprite;
  /**
   * Rider 0 is the player; rider 1 is the second rider that loadLevel fills from the stored ghost.
   */
  private Stats[] riders = new Stats[2];
  public short[] mapping;
  private TiledSprite startFlag;
  private TiledSprite goalFlag;
  private TiledSprite starSprite;
  public boolean racing;
  public long ghostTime;
  /**
   * Set near the end of loadLevel; paint draws nothing and update skips simulation while it is
   * false.
   */
  public boolean ready;			// true once all resources are loaded and the race is initialized
  public int topBarHeight;
  public int bottomBarHeight;
  public int totalBarHeight;
  private boolean loading;
  private boolean saving;
  /**
   * Shared by every instance; when set, rider 0 stays inactive and rider 1 is the only one shown.
   */
  public static boolean soloMode;
  public boolean startRequested;
  public boolean isTrackA;
  public boolean isTrackB;
  public boolean isTrackC;
  public boolean isTrackD;
  public boolean updatePending;
  /**
   * Number of ambient specks held in particleX, particleY, prevX and prevY.
   */
  private static int particleCount = 21;
  /**
   * Cycles through 0..7 across specks and frames to pick the direction of each speck's short dash
   * on track A.
   */
  private int iconIndex;
  /**
   * Horizontal drift subtracted from every speck per frame on track A; rerolled in wrapParticles.
   */
  private int jitter;
  /**
   * Specks up to index particleCount >> 1 use the first color, the rest the second.
   */
  private static final int[] colors = { -0x3f3f10, -0xf0f01 };
  private int[] particleX;
  private int[] particleY;
  private int[] prevX;
  private int[] prevY;
  /**
   * True when both riders are active; ambient specks are then neither scattered nor drawn.
   */
  private boolean doubleRider;
  /**
   * Obstacle images indexed by the obstacle type stored in level data; indices 0 to 3 stay null,
   * so obstacles of those types are not drawn.
   */
  private Image[] treeImages;
  private int backgroundColor;
  /**
   * Set by start so the first setActive(true) performs the level load instead of only resuming.
   */
  private boolean mapLoadPending;

  public RaceScreen() {
    // The boolean passed to Stats differs between the two riders; both are created once and reused
    // for every level.
    riders[0] = new Stats(false);
    riders[1] = new Stats(true);
    particleX = new int[particleCount];
    particleY = new int[particleCount];
    prevX = new int[particleCount];
    prevY = new int[particleCount];
    setPosition(0, -10000);
  }

  /**
   * Keeps the display and defers all loading to setActive(true); it returns true in every case.
   */
  public boolean start(GameCanvas display) {
    this.display = display;
    if (display.width < 144) {
      particleCount = 21;
    }
    this.mapLoadPending = true;
    return true;
  }

  /**
   * Setting loading first makes paint draw only the title background until loadLevel clears it at
   * its end.
   */
  private void resetState(boolean override) {
    this.ready = false;
    this.startRequested = false;
    this.racing = false;
    this.introPlaying = true;
    this.loading = true;
    this.loadLevel();
  }

  /**
   * Drops the rider's skeleton onto the track at rider.lastX and settles it there; used both at
   * level start and to respawn after a crash.
   */
  private void initRider(Stats rider) {
    BikeScene skeleton = rider.skeleton;
    // Precedence makes this minThrottle + ((maxThrottle - minThrottle) >> 1): 8192 + 8192 = 16384.
    rider.throttle = this.minThrottle + (this.maxThrottle - this.minThrottle >> 1);
    skeleton.setLean(rider.throttle);
    rider.skeleton.start(0xa0, this.mapWidth, this.mapHeight, this.scene, this);
    int px = rider.lastX;
    // dx is the x of the other wheel, found by adding the hub spacing, so ground is sampled under
    // both wheels.
    int dx = px + (rider.skeleton.rearHub.x - rider.skeleton.frontHub.x);
    // y grows downward, so Math.min picks the higher of the two ground points, and the bike starts
    // lifted above both so neither wheel begins inside the ground.
    int groundY = Math.min(this.track.heightAt(px, true), this.track.heightAt(dx, true)) - FixedMath.toFixed(32);
    skeleton.shift(rider.lastX, groundY);
    skeleton.update();
    skeleton.solveConstraints();
    int anchorFrontX = skeleton.frontHub.x;
    int anchorRearX = skeleton.rearHub.x;
    // Each hub is pinned 0x800 fixed units, two pixels, above the ground under it.
    int anchorFrontY = this.track.heightAt(anchorFrontX, true) - 0x800;
    int anchorRearY = this.track.heightAt(anchorRearX, true) - 0x800;
    // Fourteen rounds of stepping while re-pinning the hubs before each constraint pass let the
    // rest of the body hang into place on fixed wheels before the rider gets control.
    for (int i = 0; i < 14; i++) {
      skeleton.update();
      skeleton.frontHub.x = anchorFrontX;
      skeleton.frontHub.y = anchorFrontY;
      skeleton.rearHub.x = anchorRearX;
      skeleton.rearHub.y = anchorRearY;
      skeleton.solveConstraints();
      skeleton.frontHub.x = anchorFrontX;
      skeleton.frontHub.y = anchorFrontY;
      skeleton.rearHub.x = anchorRearX;
      skeleton.rearHub.y = anchorRearY;
      skeleton.solveConstraints();
    }

    Stats r = rider;
    // Sprite naming is crossed: backWheel follows frontHub and frontWheel follows rearHub.
    // onCollision, updatePhysics and update use the same pairing, so all of them must change
    // together.
    r.backWheel.setPosition2(r.skeleton.frontHub.x >> 10, r.skeleton.frontHub.y >> 10);
    r.frontWheel.setPosition2(r.skeleton.rearHub.x >> 10, r.skeleton.rearHub.y >> 10);
    r.head.setPosition2(r.skeleton.seat.x >> 10, r.skeleton.seat.y >> 10);

    // Trick and air counters restart so nothing earned before a crash carries over to the
    // respawned bike.
    rider.runCount++;
    rider.boost = 0;
    rider.wheelieTicks = 0;
    rider.landedTicks = 0;
    rider.steadyTicks = 0;
    rider.computeAngle();
    skeleton.reset();
    rider.setActive(true);
  }

  private void clearOverlay() {
  }

  /**
   * Draws one frame and, outside the race, also advances the countdown and intro camera, so the
   * pre-race timing is tied to how often paint runs.
   */
  public final void paint(Graphics g) {
    // While a level is loading or results are saving, only the title background is drawn (the
    // final else).
    if (!this.loading && !this.saving) {
      if (!this.ready) {
        return;
      } else {
        // Screen item 26 is the info panel that loadLevel fills with level goals; while it is
        // current, the race view stays drawn behind it and the countdown is held.
        boolean inMenu = this.display.currentScreen() == this.display.getItem(26);
        if (this.suspended && !inMenu) {
          TitleScreen.drawBackground(g);
          return;
        } else {

          // The camera follows rider 0's camera point, or rider 1's when rider 0 is inactive as in
          // solo mode.
          int focusX = this.riders[0].active ? this.riders[0].skeleton.camera.x : this.riders[1].skeleton.camera.x;
          int focusY = this.riders[0].active ? this.riders[0].skeleton.camera.y : this.riders[1].skeleton.camera.y;
          // The target keeps the focus a quarter of the view from the left edge and half way down;
          // with a 240 px wide view, 245760 >> 2 = 61440, so the focus sits 60 px from the left.
          int targetX = focusX - (this.viewWidth >> 2);
          int targetY = focusY - (this.viewHeight >> 1);
          int clampedX = Math.max(0, targetX);
          // The racing flag is set by startRace when the countdown ends, so from then on the
          // countdown sprite is hidden.
          if (this.racing || this.countdown == 32 || inMenu) {
            this.countdownSprite.setVisible(false);
          } else {
            this.countdownSprite.setVisible(true);
            // Frame changes and sounds happen only on the exact values 30, 20, 10 and 0, ten
            // paints apart.
            if (this.countdown == 30) {
              this.countdownSprite.setFrame(0);
              TitleScreen.playSignal(TitleScreen.SIGNAL_COUNT);
            } else if (this.countdown == 20) {
              this.countdownSprite.setFrame(1);
              TitleScreen.playSignal(TitleScreen.SIGNAL_COUNT);
            } else if (this.countdown == 10) {
              this.countdownSprite.setFrame(2);
              TitleScreen.playSignal(TitleScreen.SIGNAL_COUNT);
            } else if (this.countdown == 0) {
              TitleScreen.playSignal(TitleScreen.SIGNAL_GO);
              this.countdownSprite.setFrame(3);
            } else if (this.countdown < 0) {
              this.countdownSprite.setVisible(false);
              this.startRace();
            }
          }

          // Every frame, each wheel sprite's finished flag is set to the current suspended state.
          this.riders[0].frontWheel.finished = this.suspended;
          this.riders[0].backWheel.finished = this.suspended;
          this.riders[1].frontWheel.finished = this.suspended;
          this.riders[1].backWheel.finished = this.suspended;
          // The race time comes from the followed rider and is split into three HUD digits by
          // GameData.
          int displayTime = (int) (this.riders[0].active ? this.riders[0].timeOffset : this.riders[1].timeOffset);
          this.hud.setDigit(GameData.leftDigit(displayTime), 0);
          this.hud.setDigit(GameData.midDigit(displayTime), 1);
          this.hud.setDigit(GameData.rightDigit(displayTime), 2);
          // Intro pan phase: the camera starts where loadLevel left it, often the map's right end,
          // and moves toward the start before the countdown begins.
          if (this.countdown == 32) {
            // A skip request snaps the camera to its target and drops the countdown to 31; the
            // zero gap below then takes it to 30 in the same call, so the 3 frame shows on the
            // next paint.
            if (this.startRequested) {
              this.scrollX = clampedX;
              this.scrollY = targetY;
              --this.countdown;
              this.scatterParticles();
            }

            int dx;
            // More than one view width away: move a twentieth of the gap, capped at 17000 units
            // per frame, and ease y by an eighth toward putting the ground under scrollX at
            // mid-view; a 409600 gap gives 20480, capped to 17000.
            if (Math.abs(clampedX - this.scrollX) > this.viewWidth) {
              dx = (clampedX - this.scrollX) / 20;
              int dy = this.track.heightAt(this.scrollX, false) - this.viewHeight + (this.viewHeight >> 1) - this.scrollY >> 3;
              if (dx > 17000) {
                dx = 17000;
              }

              if (dx < -17000) {
                dx = -17000;
              }

              this.scrollX += dx;
              this.scrollY += dy;
            } else if (Math.abs(clampedX - this.scrollX) > 2048) {
              dx = clampedX - this.scrollX;
              int dyx = targetY - this.scrollY;
              this.scrollX += dx / 10;
              this.scrollY += dyx / 10;
            } else {
              // Within two pixels the pan is done, and leaving 32 starts the countdown on the
              // following frames.
              --this.countdown;
            }
          } else {
            // During the countdown and race, x closes half the gap per frame while y snaps to its
            // target.
            this.scrollX += clampedX - this.scrollX >> 1;
            this.scrollY += targetY - this.scrollY;
            // The countdown keeps falling through the race; update then tests countdown <= 0
            // before stepping the skeletons.
            if (!this.suspended && !inMenu) {
              --this.countdown;
            }
          }

          this.scrollX = Math.max(0, this.scrollX);
          int vW = this.viewWidth;
          int vH = this.viewHeight;
          this.scrollX = Math.min(this.mapWidth - vW, this.scrollX);
          this.scrollY = Math.min(this.mapHeight - vH, this.scrollY);

          // Skeletons more than 49152 units (48 px) outside the view are hidden, and updatePhysics
          // skips its effects for hidden ones.
          for (int i = 0; i < 2; ++i) {
            if (this.riders[i].active) {
              BikeScene sk = this.riders[i].skeleton;
              int x = sk.root.x;
              int y = sk.root.y;
              boolean nearView = true;
              if (x < this.scrollX - 49152) {
                nearView = false;
              } else if (x > this.scrollX + vW + 49152) {
                nearView = false;
              } else if (y < this.scrollY - 49152) {
                nearView = false;
              } else if (y > this.scrollY + vH + 49152) {
                nearView = false;
              }

              sk.setVisible(nearView);
            }
          }

          // The scene's view is in pixels and excludes the top and bottom HUD bars.
          int viewX = this.scrollX >> 10;
          int viewY = this.scrollY >> 10;
          this.scene.setView(viewX, viewY, this.display.width, this.display.height - this.totalBarHeight);
          // A negative viewY means the camera sees above the map, so that strip, at most the view
          // height, is filled with the level's background color below the top bar.
          if (viewY < 0) {
            g.setColor(this.backgroundColor);
            g.fillRect(0, this.topBarHeight, this.display.width, Math.min(this.display.height - this.totalBarHeight, -viewY));
          }

          this.scene.paint(g, 0, this.topBarHeight);
          if (!this.racing || inMenu) {
            this.hud.setDirty(false);
          }

          this.hud.paint(g, 0, 0);
          if (!inMenu) {
            // The progress bar is inset 10 px from both sides and starts 10 px below the top bar;
            // the line is drawn 4 px lower.
            int barX = 10;
            int barY = this.topBarHeight + barX;
            int barW = this.display.width - (barX << 1);
            g.setColor(0xffaccfea);
            g.drawLine(barX, barY + 4, barX + barW, barY + 4);
            int progress;
            if (this.riders[0].active) {
              // Progress marker: FixedMath.divFixed is taken as a 10-bit fraction of the map width.
              // For example, half the map times a 100 px bar gives 50.
              progress = FixedMath.divFixed(this.riders[0].skeleton.frontHub.x, this.mapWidth) * barW >> 10;
              // The marker stops at the bar's right end once the hub passes the map width.
              progress = Math.min(barW, progress);
              this.markerSprite.setFrame(0);
              this.markerSprite.setPosition(progress + barX, barY);
              this.markerSprite.paint2(g);
            }

            if (this.riders[1].active) {
              progress = FixedMath.divFixed(this.riders[1].skeleton.frontHub.x, this.mapWidth) * barW >> 10;
              progress = Math.min(barW, progress);
              this.markerSprite.setFrame(1);
              this.markerSprite.setPosition(progress + barX, barY);
              this.markerSprite.paint2(g);
            }
          } else {
            // With the info panel up, its shadowColor takes one of two values depending on whether
            // the race has not started and the camera sits within 1024 units (one pixel) of its
            // target.
            int delta = this.scrollX - clampedX;
            ((BaseScreen) this.display.getItem(26)).shadowColor = !this.racing && Math.abs(delta) <= 1024 ? 0xff404040 : 0x404040;
          }

          // Drawn last so it sits over the scene and HUD; it disappears once rider 0 is past the
          // finish.
          if (this.countdownSprite.isVisible() && !this.suspended && !this.riders[0].pastFinish) {
            this.countdownSprite.paint2(g);
          }

        }
      }
    } else {
      TitleScreen.drawBackground(g);
    }
  }

  /**
   * Runs once; the racing flag blocks repeats even though the countdown keeps falling. Both timers
   * restart from zero.
   */
  private void startRace() {
    if (!this.racing) {
      this.introPlaying = false;
      this.riders[0].timeOffset = 0L;
      this.riders[1].timeOffset = 0L;
      if (this.riders[0].active) {
        // Rider 0's log is cleared so this run is recorded from the start; rider 1's log is reset.
        this.riders[0].inputLog.clear();
      }

      if (this.riders[1].active) {
        this.riders[1].inputLog.reset();
      }

      this.racing = true;
    }
  }

  /**
   * Called once per tick with the current key bits.
   */
  public final void update(int input) {
    // Bit 256 during the intro pan asks paint to skip the pan.
    if (!this.racing && this.countdown == 32 && (input & 256) != 0) {
      this.startRequested = true;
    }

    // Order per rider: applyInput only outside a crash or finish wait (rider.countdown < 0), then
    // updateRider runs its timers, then updatePhysics derives wheel spin and effects.
    if (!this.introPlaying && !this.suspended && this.racing && this.ready) {
      for (int i = 0; i < 2; ++i) {
        Stats rider = this.riders[i];
        if (rider.active && !rider.finished) {
          if (rider.countdown < 0) {
            this.applyInput(rider, input);
          }

          this.updateRider(rider);
          this.updatePhysics(rider, input);
        }
      }

      // The skeleton step runs in a second loop so both riders get their input before either
      // moves; two constraint passes follow one integration step, then the sprites are moved to
      // the new hub and seat positions.
      if (this.countdown <= 0) {
        for (int i = 0; i < 2; ++i) {
          Stats r = this.riders[i];
          if (r.active && !r.finished) {
            r.skeleton.update();
            r.skeleton.solveConstraints();
            r.skeleton.solveConstraints();
            r.backWheel.setPosition2(r.skeleton.frontHub.x >> 10, r.skeleton.frontHub.y >> 10);
            r.frontWheel.setPosition2(r.skeleton.rearHub.x >> 10, r.skeleton.rearHub.y >> 10);
            r.head.setPosition2(r.skeleton.seat.x >> 10, r.skeleton.seat.y >> 10);
          }
        }
      }
    }

  }

  /**
   * rider.countdown is a per-rider timer: negative while riding, set to 10 by a crash and 5 at the
   * finish. Reaching 0 respawns a crashed rider through initRider or finishes a rider through
   * handleFinish; a crash thus costs ten ticks.
   */
  private final void updateRider(Stats rider) {
    --rider.countdown;
    if (rider.countdown == 0) {
      if (rider.pastFinish) {
        this.handleFinish(rider);
      } else {
        this.initRider(rider);
      }
    }

    // rider.pastFinish is set here on crossing the finish.
    if (rider.countdown < 0 && rider.skeleton.frontHub.x > this.finishLine) {
      // Banks any tricks still pending before the finish flag is set, since awardScore checks the
      // countdown first.
      this.awardScore(rider);
      rider.pastFinish = true;
      rider.countdown = 5;
      // Soft-key labels are cleared only for the player, or for rider 1 in solo mode.
      if (soloMode || rider == this.riders[0]) {
        this.updatePending = false;
        this.display.getView().setLeftLabel(null);
        this.display.getView().setRightLabel(null);
      }
    }

    if (!rider.pastFinish) {
      // The clock runs 50 per tick until the finish, so 20 ticks add 1000.
      rider.timeOffset += 50L;
    }

  }

  /**
   * Turns the key bits (or replayed ones) into throttle, wheel lift, poses and trick counters for
   * one rider.
   */
  private final void applyInput(Stats rider, int input) {
    // A cycleIndex above 0 counts one finished trick into that pending slot; -1 marks it consumed.
    if (rider.skeleton.cycleIndex > 0 && rider.countdown < 0) {
      rider.pending[rider.skeleton.cycleIndex]++;
      rider.skeleton.cycleIndex = -1;
    }

    // With the front wheel off the ground its hub velocity is cleared, so the lift below can act
    // only through ground contact.
    if ((rider.contacts & 1) == 0 || rider.countdown > 0) {
      rider.skeleton.frontHub.velocityX = 0;
      rider.skeleton.frontHub.velocityY = 0;
    }

    if (!this.suspended && this.countdown <= 0) {
      // A log in state 2 replays its next stored input in place of the live keys; any other state
      // records the live keys.
      if (rider.inputLog.getState() == 2) {
        input = rider.inputLog.nextValue();
      } else {
        rider.inputLog.addKeyframe(input);
      }

      boolean moved = false;
      // Bit 4 raises the throttle and bit 32 lowers it, in steps of 1800, clamped to
      // [minThrottle, maxThrottle].
      if ((input & 4) != 0) {
        rider.throttle = Math.min(this.maxThrottle, rider.throttle + 1800);
        moved = true;
      }

      if ((input & 32) != 0) {
        rider.throttle = Math.max(this.minThrottle, rider.throttle - 1800);
        moved = true;
      }

      // Bits 256 or 2 give a front lift of 1536; while boost remains and the front wheel is down
      // it adds 150 and drains 5 boost per tick, counted in boostRecovery.
      int liftStrength = 0;
      if ((input & 256) != 0 || (input & 2) != 0) {
        liftStrength = 1536;
        if (rider.boost > 0 && (rider.contacts & 1) != 0) {
          liftStrength += 150;
          rider.boost = Math.max(0, rider.boost - 5);
          rider.boostRecovery += 5;
        }

        // tilt drives the front wheel animation in updatePhysics (frontSpin = tilt * 100).
        rider.tilt = 1024;
      } else {
        rider.tilt = 0;
      }

      // Any wheel touching ends the airborne run: air time is paid out, and both wheels down also
      // banks pending tricks.
      if ((rider.contacts & 1) != 0 || (rider.contacts & 2) != 0) {
        rider.steadyTicks = 0;
        if (rider.skeleton.pose >= 0) {
          rider.skeleton.setState(4);
        }

        // Every 50 airborne ticks earn one count in slot 2; 120 ticks give 2.
        int reward = rider.landedTicks / 50;
        if (reward > 0) {
          rider.pending[2] += reward;
        }

        rider.landedTicks = 0;
        if ((rider.contacts & 1) != 0 && (rider.contacts & 2) != 0) {
          this.awardScore(rider);
        }

        if ((rider.contacts & 1) != 0) {
          // Bit 64 on the ground turns the lift into a -768 push and reverses the wheel spin
          // display.
          if ((input & 64) != 0) {
            liftStrength = -768;
            rider.tilt = -1024;
          }

          // The lift is applied along the front contact normal; an upward normal (negative y) is
          // amplified, e.g. y = -1024 gives scale 1024 + 640 = 1664, about 1.6 times.
          int hx = liftStrength * rider.frontContact.x >> 10;
          int hy = liftStrength * rider.frontContact.y >> 10;
          if (rider.frontContact.y < 0) {
            int scale = 1024 - (640 * rider.frontContact.y >> 10);
            hx = hx * scale >> 10;
            hy = hy * scale >> 10;
          }

          rider.skeleton.frontHub.velocityX = hx;
          rider.skeleton.frontHub.velocityY = hy;
          // Front-only contact past the start flag counts wheelie ticks.
          if ((rider.contacts & 2) == 0) {
            if (rider.skeleton.frontHub.x >> 10 > this.startFlag.getX()) {
              rider.wheelieTicks++;
            }
          }
        }

        if ((rider.contacts & 2) != 0) {
          // When the rear wheel touches, every 15 wheelie ticks earn one count in slot 3; 40 ticks
          // give 2.
          int wheelieReward = rider.wheelieTicks / 15;
          rider.pending[3] += wheelieReward;
          rider.wheelieTicks = 0;
        }
      } else {
        // In the air for more than 10 ticks, bits 512, 1024 and 2048 choose poses 1 to 3, and an
        // input of exactly 64 chooses pose 0; the earlier bit wins.
        int pose = -1;
        if (rider.steadyTicks > 10) {
          if ((input & 512) != 0) {
            pose = 1;
          } else if ((input & 1024) != 0) {
            pose = 2;
          } else if ((input & 2048) != 0) {
            pose = 3;
          } else if (input == 64) {
            pose = 0;
          }

          if (pose >= 0) {
            rider.skeleton.setState(pose);
          }
        }

        // The hub positions are passed to the rider's move tracking, with a separate path when
        // rider.reversed is set.
        if (!rider.reversed) {
          rider.trackMove(rider.skeleton.frontHub.x, rider.skeleton.frontHub.y, rider.skeleton.rearHub.x, rider.skeleton.rearHub.y);
        } else {
          rider.trackMoveReversed(rider.skeleton.frontHub.x, rider.skeleton.frontHub.y, rider.skeleton.rearHub.x, rider.skeleton.rearHub.y);
        }

        rider.landedTicks++;
        rider.steadyTicks++;
      }

      rider.skeleton.setLean(rider.throttle);
      // A push is applied only on ticks where the throttle changed. At maxThrottle, (24576 -
      // 16384) / 16 = 512; in the air that becomes 512 * 1300 >> 10 = 650, on the ground forward
      // pushes are halved to 256 and backward ones doubled.
      if (moved) {
        int throttleDelta = (rider.throttle - this.restThrottle) / this.throttleStep;
        int dDist;
        if (rider.contacts == 0) {
          dDist = throttleDelta * 1300 >> 10;
        } else if (throttleDelta > 0) {
          dDist = throttleDelta >> 1;
        } else {
          dDist = throttleDelta << 1;
        }

        // (dx, dy) is the rear-minus-front hub vector turned a quarter turn, scaled to about 1024
        // long by invApproxLength and then by dDist.
        int dx = rider.skeleton.rearHub.y - rider.skeleton.frontHub.y;
        int dy = -(rider.skeleton.rearHub.x - rider.skeleton.frontHub.x);
        int mag = FixedMath.invApproxLength(dx, dy);
        dx = dx * mag >> 10;
        dy = dy * mag >> 10;
        dx = dx * dDist >> 10;
        dy = dy * dDist >> 10;
        PhysicsBody axle = rider.skeleton.getPoint(5);
        // Equal and opposite velocities on point 5 and the camera point rotate the body rather
        // than move it.
        axle.velocityX = dx;
        axle.velocityY = dy;
        rider.skeleton.camera.velocityX = -dx;
        rider.skeleton.camera.velocityY = -dy;
      }

    }
  }

  /**
   * Called by updateRider five ticks after a rider crosses the finish. Rider 1 is only marked
   * finished; for the player it also unlocks the next level, ranks and saves the time, and opens
   * the results screens.
   */
  private void handleFinish(Stats rider) {
    int score = -1;
    // Only rider 0, when active, counts as the player; in solo mode rider 1 still gets the
    // navigation below.
    boolean playerFinished = this.riders[0].active && rider == this.riders[0];
    if (rider == this.riders[1]) {
      rider.finished = true;
    } else {
      rider.boost = 0;
      this.hud.setValue(0, false);
    }

    if (playerFinished) {
      this.introPlaying = true;
      // saving makes paint draw only the title background during the blocking work below; the
      // progress display expects four steps.
      this.saving = true;
      this.display.showBusy(ItemNames.getString(85), 4);
      rider.finished = true;
      score = (int) rider.timeOffset;
      Description desc = GameData.instance.getDescription();
      int settingsSnapshot = this.display.getSetting(3);
      int oldSettings = settingsSnapshot;
      // Each level has one bit in setting 3; level index 2 uses bit 4. A bit is set and saved only
      // the first time GameData.canUnlock passes.
      int levelBit = 1 << GameData.instance.getSelectedIndex();
      this.display.adjustBusy(1);
      boolean newlyUnlocked = false;
      if ((settingsSnapshot & levelBit) == 0 && GameData.canUnlock(rider)) {
        newlyUnlocked = true;
        settingsSnapshot |= levelBit;
        this.display.setSetting(3, settingsSnapshot);
        this.display.saveSettings();
      }

      this.display.adjustBusy(1);
      desc.pendingEntry = null;
      desc.reset();
      // The records give the position the new time would take; InfoPanel gets rank + 1, and a
      // negative rank means no place in the table.
      int rank = desc.records.findInsertIndex(score);
      InfoPanel info = (InfoPanel) this.display.getItem(4);
      info.buildText((TitleScreen) this.display, rank + 1, desc, score, newlyUnlocked, oldSettings, settingsSnapshot, rider);
      this.display.adjustBusy(1);
      ScoreEntry newEntry = null;
      // A placed time is stored with its input log so it can be replayed later, and marked as the
      // pending entry.
      if (rank >= 0 && RecordList.hasSpaceAvailable()) {
        this.display.adjustBusy(1);
        String lastName = this.display.getString("HSLAST");
        newEntry = new ScoreEntry(lastName, score, rider.inputLog);
        desc.records.insert(newEntry);
        desc.pendingEntry = newEntry;
        desc.records.save();
      }

      // -1 closes the progress display opened by showBusy.
      this.display.adjustBusy(-1);
      this.saving = false;
    }

    // Non-solo finishes open screen 14 then 4; solo opens 25. Clearing lastTrack makes the next
    // activation reload the level.
    if (playerFinished || soloMode) {
      if (!soloMode) {
        this.display.navigateTo(14);
        this.display.navigateTo(4);
      } else {
        this.display.navigateTo(25);
      }

      this.hud.setValue(0, true);
      this.hud.setDirty(false);
      this.lastTrack = -1;
    }

  }

  /**
   * Derives wheel animation from motion against the ground and spawns flame, dust and exhaust
   * particles; does nothing for hidden skeletons.
   */
  private final void updatePhysics(Stats rider, int input) {
    if (!rider.skeleton.isVisible()) {
      return;
    }

    int moveX = rider.skeleton.frontHub.x - rider.skeleton.frontHub.prevX;
    int moveY = rider.skeleton.frontHub.y - rider.skeleton.frontHub.prevY;
    int velX = rider.skeleton.frontHub.velocityX;
    int velY = rider.skeleton.frontHub.velocityY;
    if ((rider.contacts & 1) != 0) {
      // Spin is the cross product of the hub's movement this step with the contact normal, so
      // rolling direction and speed set the sign and size.
      rider.frontSpin = FixedMath.cross(moveX, moveY, rider.frontContact.x, rider.frontContact.y);
    }

    if ((rider.contacts & 2) != 0) {
      rider.rearSpin = FixedMath.cross(moveX, moveY, rider.backContact.x, rider.backContact.y);
    }

    // Held lift or reverse overrides the measured front spin: 1024 * 100 = 102400.
    if (rider.tilt != 0) {
      rider.frontSpin = rider.tilt * 100;
    }

    // wheel animation speed follows the spin; 100 effectively stops it
    if (Math.abs(rider.frontSpin) >= 512 && this.countdown <= 0) {
      rider.backWheel.setRepeat(rider.frontSpin < 0);
      // Faster spin gives a shorter period: spin 600 gives 3 - 0 = 3, spin 2048 gives 3 - 2 = 1.
      int delay = 3 - (Math.abs(rider.frontSpin) >> 10);
      rider.backWheel.setPeriod(delay);
    } else {
      rider.backWheel.setPeriod(100);
    }

    if (Math.abs(rider.rearSpin) >= 512 && this.countdown <= 0) {
      rider.frontWheel.setRepeat(rider.rearSpin < 0);
      int delay = 3 - (Math.abs(rider.rearSpin) >> 10);
      rider.frontWheel.setPeriod(delay);
    } else {
      rider.frontWheel.setPeriod(100);
    }

    if (rider.skeleton.isVisible()) {
      if ((rider.contacts & 1) != 0) {
        // With boost left and the front hub moving right, a five-tick flame particle (layer 1)
        // appears at the ground height under the hub.
        if (rider.boost > 0 && rider.skeleton.frontHub.velocityX > 0) {
          int hubX = rider.skeleton.frontHub.x;
          this.spawnParticle(5, hubX, this.track.heightAt(hubX, false), 1);
        } else if (this.isOnRoad(rider.skeleton.frontHub) || this.isTrackA) {
          int moveLen = FixedMath.lengthFixed(moveX, moveY);
          int speed = FixedMath.lengthFixed(velX, velY);
          int threshold = moveLen >> 2;
          int limit = !this.isTrackA && !this.isTrackC ? 1 : 4;
          int direction = velX > 0 ? 1 : -1;
          if (speed > threshold && Math.min(limit, speed - threshold) > 0) {
            int vx = FixedMath.randomRange(-4096, -1024) * direction;
            int vy = FixedMath.randomRange(-5120, -2048);
            PhysicsBody debris = this.spawnParticle(FixedMath.randomRange(10, 3), rider.skeleton.frontHub.x, rider.skeleton.frontHub.y + rider.skeleton.frontHub.kind, 0);
            debris.move(vx, vy);
            if (this.isTrackA || this.isTrackC) {
              debris.setScale(900, 950);
            }
          }
        }
      }

      // Exhaust smoke appears on a random subset of ticks, more often while bit 256 is held
      // because the random range is narrower.
      if (FixedMath.randomRange(0, (input & 256) != 0 ? 4 : 7) == 2) {
        int baseX = rider.skeleton.exhaustBase.x;
        int baseY = rider.skeleton.exhaustBase.y;
        int dirX = rider.skeleton.exhaustTip.x - rider.skeleton.exhaustBase.x;
        int dirY = rider.skeleton.exhaustTip.y - rider.skeleton.exhaustBase.y;
        int norm = FixedMath.invApproxLength(dirX, dirY);
        // The exhaust direction is normalised to about 1024 long, so the forkTable offsets are
        // rotated into world space as along * unit minus across * perpendicular; an offset of 1
        // becomes about one pixel.
        int unitX = dirX * norm >> 10;
        int unitY = dirY * norm >> 10;
        int startAlong = rider.skeleton.forkTable[0];
        int startAcross = rider.skeleton.forkTable[1];
        int endAlong = rider.skeleton.forkTable[2];
        int endAcross = rider.skeleton.forkTable[3];
        int startX = startAlong * unitX - startAcross * unitY + baseX;
        int startY = startAlong * unitY + startAcross * unitX + baseY;
        int endX = endAlong * unitX - endAcross * unitY + baseX;
        int endY = endAlong * unitY + endAcross * unitX + baseY;
        PhysicsBody smoke = this.spawnParticle(9, startX, startY, 3);
        smoke.setScale(800, 800);
        smoke.move(endX - startX, endY - startY);
      }
    }
  }

  /**
   * Banks the rider's pending trick counts into totals, score and boost; nothing happens during a
   * crash or finish wait or while pose 4 is set.
   */
  private final void awardScore(Stats rider) {
    if (rider.countdown < 0 && rider.skeleton.pose != 4) {
      // Icons, sounds and HUD updates happen only for the player, or for rider 1 when rider 0 is
      // inactive.
      boolean hasAudience = !this.riders[0].active || rider == this.riders[0];
      if (rider.reversed) {
        // For rider.reversed, a negative computeAngle result adds to slot 1 and a positive one to
        // slot 0.
        int angle = rider.computeAngle();
        if (angle < 0) {
          rider.pending[1] += -angle;
        }

        if (angle > 0) {
          rider.pending[0] += angle;
        }
      }

      PhysicsBody particleSource = rider.skeleton.getPoint(7);
      int totalBoost = 0;
      int[] pending = rider.pending;
      int len = pending.length;
      int newTrickCount = 0;

      for (int i = 0; i < len; i++) {
        rider.totals[i] += pending[i];
        totalBoost += pending[i] * GameData.scoreWeights[i];
        // Each slot adds its own weight to the score. The boost is capped at 1000.
        rider.score += pending[i] * GameData.scoreWeights[i];
        if (hasAudience) {
          int amount = pending[i];
          if (amount > 0) {
            newTrickCount++;
          }

          // One icon particle per count rises from point 7 with the body's horizontal motion plus
          // random spread; accelX holds the slot so paint2 draws that trick's icon frame.
          for (int j = 0; j < amount; j++) {
            int px = particleSource.x;
            int py = particleSource.y;
            int vx = particleSource.x - particleSource.prevX + FixedMath.randomRange(-6000, 6000);
            int vy = FixedMath.randomRange(-6000, -2000);
            PhysicsBody p = this.spawnParticle(35, px, py, 2);
            p.accelX = i;
            p.move(vx, vy);
          }
        }

        pending[i] = 0;
      }

      // Tricks from two or more different slots in one banking play the combo sound instead of the
      // single trick sound.
      if (newTrickCount > 0) {
        if (newTrickCount > 1) {
          TitleScreen.playSignal(TitleScreen.SIGNAL_COMBO);
        } else {
          TitleScreen.playSignal(TitleScreen.SIGNAL_TRICK);
        }
      }

      rider.boost = Math.min(1000, rider.boost + totalBoost);
      if (hasAudience) {
        this.hud.setValue(rider.boost, false);
      }
    }

  }

  /**
   * Drops level data so it can be collected; lastTrack -1 makes the next activation load afresh,
   * and loadTrack recreates the map renderer.
   */
  public void stop() {
    Description desc = GameData.instance.getDescription();
    desc.ghost = null;
    desc.pendingEntry = null;
    this.track = null;
    this.mapRenderer = null;
    this.scene = null;
    System.gc();
    this.lastTrack = -1;
  }

  /**
   * Pausing only sets suspended. Resuming, when not loading, runs at most one of: the first-run
   * screen 5, the deferred first load, a reload after a finish or stop, or a plain resume.
   */
  public void setActive(boolean active) {
    this.suspended = !active;
    if (this.loading) {
      return;
    } else {
      if (active) {
        // mapLoadPending is left set here, so the level loads on the activation after the
        // first-run screen.
        if (HighScoreMenuItem.firstRunPending) {
          HighScoreMenuItem.firstRunPending = false;
          this.display.navigateTo(5);
        } else if (this.mapLoadPending) {
          this.mapLoadPending = false;
          this.resetState(true);
        } else if (this.ready && this.lastTrack == -1) {
          this.resetState(true);
        } else {
          this.hud.setDirty(false);
          this.clearOverlay();
        }

        // The right soft label shows a string only while the level's info text is pending
        // (noBoost).
        if (this.hud != null && this.hud.noBoost) {
          this.display.getView().setRightLabel(ItemNames.getString(80));
        } else {
          this.display.getView().setRightLabel(null);
        }
      }

    }
  }

  /**
   * One Verlet step for every live particle in a layer, frozen while suspended. node trails one
   * behind the particle it handles so recycling can unlink node.next without advancing.
   */
  private void moveParticles(int layer) {
    if (this.suspended) {
      return;
    } else {
      PhysicsBody node = particleLists[layer];
      int layerOff = layerOffsets[layer];
      if (layer == 0 && (isTrackA || isTrackC)) {
        layerOff >>= 2;
      }

      while (node.next != null) {
        // state is the remaining lifetime in steps; a particle that reached 0 is returned to the
        // pool.
        if (node.next.state == 0) {
          recycleParticle(node);
        } else {
          PhysicsBody part = node.next;
          // rotation and frame are reused as this step's acceleration: the particle's stored
          // velocity plus the layer offset, so layer 3 gains -500 upward per step.
          part.rotation = part.velocityX;
          part.frame = part.velocityY + layerOff;
          int x = part.x;
          int y = part.y;
          // Verlet step, damped unless the factor is 1024
          int stepX;
          if (part.scaleX == 1024) {
            stepX = x - part.prevX;
          } else {
            stepX = (x - part.prevX) * part.scaleX >> 10;
          }

          int stepY;
          if (part.scaleY == 1024) {
            stepY = y - part.prevY;
          } else {
            stepY = (y - part.prevY) * part.scaleY >> 10;
          }

          int newX = x + (stepX + part.rotation);
          int newY = y + (stepY + part.frame);
          part.prevX = part.x;
          part.x = newX;
          part.prevY = part.y;
          part.y = newY;
          if (part.state > 0) {
            part.state--;
          }

          node = node.next;
        }
      }

    }
  }

  /**
   * Moves the ambient specks for tracks A and D and wraps them around the view so they never run
   * out.
   */
  private final void wrapParticles() {
    int vW = this.viewWidth;
    int vH = this.viewHeight;
    int right = this.scrollX + vW;
    int bottom = this.scrollY + vH;
    int roll = FixedMath.randomRange(0, 20);
    // jitter is rerolled when it is 0 or on a random roll of 0, changing the sideways drift from
    // time to time.
    if (this.jitter == 0 || roll == 0) {
      this.jitter = FixedMath.randomRange(300, 1500);
    }

    for (int i = 0; i < particleCount; i++) {
      int x = particleX[i];
      int y = particleY[i];
      int nextX;
      int nextY;
      if (this.isTrackA) {
        int dx = x - prevX[i];
        int dy = y - prevY[i];
        // On track A the last step is kept at three quarters (dx 1000 becomes 750), pushed left by
        // jitter, and pulled down by 300 plus 8 per index, so speck 10 falls 380 extra.
        nextX = x + ((dx >> 1) + (dx >> 2)) - this.jitter;
        nextY = y + ((dy >> 1) + (dy >> 2)) + 300 + (i << 3);
      } else {
        nextX = x;
        nextY = y;
      }

      // keep particles inside the visible area by wrapping around its edges
      if (nextX < this.scrollX) {
        nextX += vW;
        // Shifting the previous position by the same amount keeps the speck's velocity across the
        // wrap.
        x += vW;
      } else if (nextX >= right) {
        nextX -= vW;
        x -= vW;
      }

      // Only track A specks wrap vertically; on track D their y stays where scatterParticles put
      // them.
      if (this.isTrackA) {
        if (nextY < this.scrollY) {
          nextY += vH;
          y += vH;
        } else if (nextY > bottom) {
          nextY -= vH;
          y -= vH;
        }
      }

      particleX[i] = nextX;
      particleY[i] = nextY;
      prevX[i] = x;
      prevY[i] = y;
    }
  }

  /**
   * Takes a particle from the pool or allocates one, then pushes it to the front of the layer's
   * list; layer must be 0 to 3 and loadLevel must have created the lists.
   */
  public final PhysicsBody spawnParticle(int life, int x, int y, int layer) {
    PhysicsBody part = this.particlePool.next;
    if (part == null) {
      part = new PhysicsBody(life, x, y, layer);
    } else {
      this.particlePool.next = part.next;
      part.next = null;
      part.state = life;
      part.accelX = layer;
      part.setPosition(x, y);
    }

    part.next = particleLists[layer].next;
    particleLists[layer].next = part;
    if (layer == 3) {
      // speed counts draws between smoke frame changes in paint2.
      part.speed = 3;
    }

    return part;
  }

  // moves the particle after the given node back into the pool
  private final void recycleParticle(PhysicsBody node) {
    // node.next must not be null. The pool head is saved before the particle is unlinked and
    // pushed onto the pool.
    PhysicsBody part = node.next;
    part.reset();
    PhysicsBody poolHead = this.particlePool.next;
    this.particlePool.next = part;
    node.next = node.next.next;
    part.next = poolHead;
  }

  /**
   * The inner loop does not advance because each recycle unlinks node.next, emptying all four
   * lists.
   */
  private final void clearParticles() {
    for (int layer = 0; layer < 4; layer++) {
      PhysicsBody node = particleLists[layer];
      while (node.next != null) {
        recycleParticle(node);
      }
    }
  }

  /**
   * Ten layer 0 particles burst upward with random sideways spread from the body that hit the
   * ground in a crash.
   */
  private final void spawnDebris(PhysicsBody source) {
    int px = source.x;
    int py = source.y;

    for (int i = 0; i < 10; ++i) {
      int vx = FixedMath.randomRange(-2048, 2048);
      int vy = FixedMath.randomRange(-6000, -1024);
      int debrisIndex = FixedMath.randomRange(20, 10);
      this.spawnParticle(debrisIndex, px, py, 0).move(vx, vy);
    }

  }

  /**
   * Converts fixed units to pixels (>> 10) and then to 64-pixel tile indices (>> 6), clamps
   * negatives to 0, and accepts tile values below 33 or from 70 upward.
   */
  private final boolean isOnRoad(PhysicsBody body) {
    int tileX = body.x >> 10 >> 6;
    int tileY = body.y >> 10 >> 6;
    if (tileX < 0) {
      tileX = 0;
    }

    if (tileY < 0) {
      tileY = 0;
    }

    int tileValue = this.mapRenderer.getTile(tileX, tileY);
    return tileValue < 33 || tileValue >= 70;
  }

  /**
   * Advances and draws every particle layer, then the ambient specks, so particle motion happens
   * once per paint.
   */
  public void paint2(Graphics g) {
    for (int layer = 0; layer < 4; ++layer) {
      this.moveParticles(layer);
      PhysicsBody node = particleLists[layer];

      while (node.next != null) {
        if (node.next.state == 0) {
          recycleParticle(node);
        } else {
          PhysicsBody part = node.next;
          int drawX = part.x >> 10;
          int drawY = part.y >> 10;
          if (layer == 0) {
            if (isTrackA) {
              g.setColor(0xffd0d0f0);
              g.drawLine(drawX, drawY, drawX, drawY);
            } else if (isTrackC) {
              g.setColor(0xffb970);
              g.drawLine(drawX, drawY, drawX, drawY);
            } else {
              // On other tracks a dust particle is drawn as a streak from its previous to its
              // current position.
              g.setColor(0x4b3b23);
              g.drawLine(part.prevX >> 10, part.prevY >> 10, drawX, drawY);
            }
          } else if (layer == 1) {
            // timer holds each flame's own animation frame; it advances every draw.
            flameSprite.setFrame(part.timer);
            flameSprite.setPosition2(drawX, drawY);
            flameSprite.paint2(g);
            flameSprite.nextFrame();
            part.timer = flameSprite.getFrame();
          } else if (layer == 2) {
            trickIcons.setFrame(part.accelX);
            trickIcons.setPosition2(drawX, drawY);
            trickIcons.paint2(g);
          } else if (layer == 3) {
            // Smoke frames advance only every third draw, using speed as the counter.
            smokeSprite.setFrame(part.timer);
            smokeSprite.setPosition2(drawX, drawY);
            smokeSprite.paint2(g);
            --part.speed;
            if (part.speed <= 0) {
              smokeSprite.nextFrame();
              part.speed = 3;
              part.timer = smokeSprite.getFrame();
            }
          }

          node = node.next;
        }
      }
    }

    // Specks are drawn only on tracks A and D with a single rider, matching when scatterParticles
    // places them.
    if ((isTrackA || isTrackD) && !doubleRider) {
      this.wrapParticles();
      // With 21 specks the split is 10, so indices 0 to 10 use the first color and 11 to 20 the
      // second.
      int splitIndex = particleCount >> 1;
      g.setColor(colors[0]);

      for (int i = 0; i < particleCount; ++i) {
        int particleX0 = particleX[i] >> 10;
        int particleY0 = particleY[i] >> 10;
        int dx = particleX0;
        int dy = particleY0;
        // On track A each speck is a one-pixel dash whose direction comes from iconIndex; since it
        // persists across frames and 21 leaves 5 over 8, the pattern shifts every frame. Other
        // tracks draw single points.
        if (isTrackA) {
          switch (iconIndex) {
            case 0:
              dx = particleX0 - 1;
              dy = particleY0 - 1;
              break;
            case 1:
              dy = particleY0 - 1;
              break;
            case 2:
              dy = particleY0 + 1;
              break;
            case 3:
              dx = particleX0 + 1;
              break;
            case 4:
              dx = particleX0 + 1;
              dy = particleY0 + 1;
              break;
            case 5:
              dy = particleY0 - 1;
              dx = particleX0 + 1;
              break;
            case 6:
              dy = particleY0 + 1;
              dx = particleX0 - 1;
              break;
            case 7:
              dx = particleX0 - 1;
          }
        }

        g.drawLine(particleX0, particleY0, dx, dy);
        if (i == splitIndex) {
          g.setColor(colors[1]);
        }

        if (++iconIndex > 7) {
          iconIndex = 0;
        }
      }
    }

  }

  /**
   * Always reports 0.
   */
  public final int getStatus() {
    return 0;
  }

  /**
   * Called with a skeleton point; any skeleton other than rider 0's is treated as rider 1.
   * track.collide writes the contact normal into the shared origin point, and a nonzero result
   * means contact.
   */
  public final void onCollision(PhysicsBody body, BikeScene collider) {
    Stats rider = collider == this.riders[0].skeleton ? this.riders[0] : this.riders[1];
    boolean grounded = this.track.collide(body, this.origin, 7, 1024) != 0;
    if (body == rider.skeleton.frontHub) {
      // Bit 1 tracks front hub contact and bit 2 rear hub contact; a lost contact also zeroes the
      // stored normal.
      rider.contacts = grounded ? rider.contacts | 1 : rider.contacts & ~1;
      if (grounded) {
        rider.frontContact.x = this.origin.x;
        rider.frontContact.y = this.origin.y;
      } else {
        rider.frontContact.x = 0;
        rider.frontContact.y = 0;
      }
    } else if (body == rider.skeleton.rearHub) {
      rider.contacts = grounded ? rider.contacts | 2 : rider.contacts & ~2;
      if (grounded) {
        rider.backContact.x = this.origin.x;
        rider.backContact.y = this.origin.y;
      } else {
        rider.backContact.x = 0;
        rider.backContact.y = 0;
      }
    } else if (grounded && (body == rider.skeleton.head || body == rider.skeleton.seat || body == rider.skeleton.knee || body == rider.skeleton.ankle || body == rider.skeleton.elbow) && rider.countdown < 0) {
      rider.countdown = 10;
      rider.lastX = rider.skeleton.head.x;
      rider.skeleton.setState(4);
      // cycleIndex 0 is not counted by applyInput, so an unfinished trick earns nothing.
      rider.skeleton.cycleIndex = 0;
      rider.setActive(true);
      if (rider == this.riders[0] || !this.riders[0].active) {
        this.hud.setValue(0, true);
        rider.computeAngle();
        // Player crashes play a sound, except in full screen with setting 0 nonzero, which
        // vibrates instead.
        if (!this.display.isFullScreen() || this.display.getSetting(0) == 0) {
          TitleScreen.playSignal(TitleScreen.SIGNAL_CRASH);
        } else {
          this.display.vibrate(550);
        }
      }

      this.spawnDebris(body);
    }

  }

  /**
   * Sets the track type flags and prepares the map renderer that draws the tiles; the renderer is
   * created once and reused.
   */
  public final void loadTrack(int width, int height, byte[] data, short[] map) {
    int type = GameData.trackType();
    // Type 3 sets both A and B, type 2 sets both B and D, type 1 only A and type 4 only C.
    this.isTrackA = type == 1 || type == 3;
    this.isTrackB = type == 2 || type == 3;
    this.isTrackC = type == 4;
    this.isTrackD = type == 2;
    this.background = null;
    this.background = GameData.loadTrackImage(type);
    if (this.mapRenderer == null) {
      this.mapRenderer = new MapRenderer();
    }

    this.mapRenderer.setTileset(this.background, this.backgroundColor);
    this.mapRenderer.overlay = this.isTrackD ? this.starSprite : null;
    this.mapRenderer.setMap(data, width, height, map);
  }

  /**
   * Places every ambient speck at a random point with no initial velocity; on track D in a band
   * above the map (y from -viewHeight to 0), otherwise inside the current view.
   */
  private final void scatterParticles() {
    if (this.isTrackA || this.isTrackD) {
      if (!this.doubleRider) {
        int viewW = this.viewWidth;
        int viewH = this.viewHeight;
        int minX = this.scrollX;
        int maxX = this.scrollX + viewW;
        int minY = this.scrollY;
        int maxY = this.scrollY + viewH;
        if (this.isTrackD) {
          minY = -viewH;
          maxY = 0;
        }

        for (int i = 0; i < particleCount; ++i) {
          int px = FixedMath.randomRange(minX, maxX);
          int py = FixedMath.randomRange(minY, maxY);
          particleX[i] = px;
          particleY[i] = py;
          prevX[i] = px;
          prevY[i] = py;
        }

      }
    }
  }

  /**
   * While the level info is pending and rider 0 has not finished, switches to the info panel,
   * screen 26.
   */
  public void refreshStatus() {
    if (this.hud.noBoost) {
      if (!this.riders[0].pastFinish) {
        this.display.navigateTo(26);
      }
    } else {
      this.display.getView().setRightLabel(null);
    }

  }

  /**
   * Loads or rebuilds everything for the selected level, advancing a progress display, and ends
   * with ready set and loading cleared.
   */
  public void loadLevel() {
    this.updatePending = true;
    // The step count matches the adjustBusy(1) calls: fourteen always, plus four inside the
    // one-time asset block.
    this.display.showBusy(ItemNames.getString(27), 14 + (this.hud != null ? 0 : 4));
    System.gc();
    this.display.adjustBusy(1);
    // Images, sprites, the HUD and the particle lists are built only on the first load, when hud
    // is still null.
    if (this.hud == null) {
      this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      this.redFlag = ImageCache.getImage("redflag");
      this.goalImage = ImageCache.getImage("ziel");
      this.hud = new Hud(this.display.width, this.display.height);
      this.topBarHeight = this.hud.boostBar.getWidth();
      this.bottomBarHeight = this.hud.mainBar.getWidth();
      this.totalBarHeight = this.bottomBarHeight + this.topBarHeight;
      TiledSprite redHead = new TiledSprite(ImageCache.getImage("head"));
      TiledSprite altHead = new TiledSprite(ImageCache.getImage("headg"));
      this.display.adjustBusy(1);
      redHead.setAnchor(2, 7);
      altHead.setAnchor(2, 7);
      Image backWheelImage = ImageCache.getImage("wheel_back");
      int wheelWidth = backWheelImage.getWidth();
      int wheelRadius = wheelWidth >> 1;
      // Wheel sprites use square frames as wide as the back wheel image and are anchored at their
      // centre, so setPosition2 with a hub position centres the wheel on it.
      TimedSprite redBackWheel = new TimedSprite(backWheelImage, wheelWidth, wheelWidth);
      redBackWheel.setAnchor(wheelRadius, wheelRadius);
      TimedSprite redFrontWheel = new TimedSprite(ImageCache.getImage("wheel_front"), wheelWidth, wheelWidth);
      redFrontWheel.setAnchor(wheelRadius, wheelRadius);
      TimedSprite altBackWheel = new TimedSprite(ImageCache.getImage("wheel_backg"), wheelWidth, wheelWidth);
      altBackWheel.setAnchor(wheelRadius, wheelRadius);
      TimedSprite altFrontWheel = new TimedSprite(ImageCache.getImage("wheel_frontg"), wheelWidth, wheelWidth);
      altFrontWheel.setAnchor(wheelRadius, wheelRadius);
      this.display.adjustBusy(1);
      Image flamesImage = ImageCache.getImage("flames");
      // Strips are cut into equal frames: 5 flames, 3 smoke, 8 trick icons, 3 stars, 2 markers
      // (one per rider) and 3 per flag.
      this.flameSprite = new TiledSprite(flamesImage, flamesImage.getWidth(), flamesImage.getHeight() / 5);
      this.flameSprite.setAnchor(flamesImage.getWidth() >> 1, flamesImage.getHeight() / 5);
      Image smokeImage = ImageCache.getImage("smoke");
      this.smokeSprite = new TiledSprite(smokeImage, smokeImage.getWidth(), smokeImage.getHeight() / 3);
      this.smokeSprite.setAnchor(this.smokeSprite.getHeight() >> 1, this.smokeSprite.getWidth() >> 1);
      Image smokeImage1 = ImageCache.getImage("trick_icons");
      this.trickIcons = new TiledSprite(smokeImage1, smokeImage1.getWidth(), smokeImage1.getHeight() / 8);
      this.trickIcons.setAnchor(this.trickIcons.getHeight() >> 1, this.trickIcons.getWidth() >> 1);
      this.countdownSprite = new TiledSprite(ImageCache.getImage("321go"), 33, 31);
      this.countdownSprite.setAnchor(this.countdownSprite.getHeight() / 2, this.countdownSprite.getWidth() / 2);
      // The countdown sprite is centred on the screen, not in world space.
      this.countdownSprite.setPosition2(this.display.width / 2, this.display.height / 2);
      Image starImage = ImageCache.getImage("star");
      this.starSprite = new TiledSprite(starImage, starImage.getWidth(), starImage.getHeight() / 3);
      this.display.adjustBusy(1);
      Image markerImage = ImageCache.getImage("markers");
      this.markerSprite = new TiledSprite(markerImage, markerImage.getWidth(), markerImage.getHeight() >> 1);
      this.riders[0].setSprites(redHead, redBackWheel, redFrontWheel);
      this.riders[1].setSprites(altHead, altBackWheel, altFrontWheel);
      this.startFlag = new TimedSprite(this.redFlag, this.redFlag.getWidth(), this.redFlag.getHeight() / 3, 2);
      this.goalFlag = new TimedSprite(this.goalImage, this.goalImage.getWidth(), this.goalImage.getHeight() / 3, 2);
      this.display.adjustBusy(1);
      this.mapping = (short[]) ImageCache.getCached("mapping.bin");
      // Only indices 4 to 14 are filled; obstacle types must stay below 15.
      this.treeImages = new Image[15];
      this.treeImages[4] = ImageCache.getImage("stamm");
      this.treeImages[5] = ImageCache.getImage("ast_links");
      this.treeImages[6] = ImageCache.getImage("ast_rechts");
      this.treeImages[7] = ImageCache.getImage("krone_gross");
      this.treeImages[8] = ImageCache.getImage("krone_klein");
      this.treeImages[9] = ImageCache.getImage("laterne");
      this.treeImages[10] = ImageCache.getImage("schneemann");
      this.treeImages[11] = ImageCache.getImage("kaktus_mitte");
      this.treeImages[12] = ImageCache.getImage("kaktus_rechts");
      this.treeImages[13] = ImageCache.getImage("kaktus_links");
      this.treeImages[14] = ImageCache.getImage("moon");
      this.particleLists = new PhysicsBody[4];
      for (int i = 0; i < 4; ++i) {
        this.particleLists[i] = new PhysicsBody();
      }

    }

    // Particles left from an earlier run go back to the pool.
    this.clearParticles();
    this.viewWidth = this.display.width << 10;
    // Precedence gives (height - bars) << 10, the race view size in fixed units.
    this.viewHeight = this.display.height - this.totalBarHeight << 10;
    this.display.adjustBusy(1);
    this.riders[0].reset();
    this.riders[1].hidden = !soloMode;
    this.riders[1].reset();
    this.display.adjustBusy(1);
    Description desc = GameData.instance.getDescription();
    this.backgroundColor = GameData.backgroundColor();
    byte[] trackData = desc.getTrackData();
    int trackWidth = desc.trackWidth;
    int trackHeight = desc.trackHeight;
    this.display.adjustBusy(1);
    this.loadTrack(trackWidth, trackHeight, trackData, this.mapping);
    this.display.adjustBusy(1);
    // The track with 64 by 64 pixel tiles provides collision and ground heights; it is hidden,
    // while the map renderer draws the tiles.
    this.track = new TrackPath(trackWidth, trackHeight, 64, 64, trackData, GameData.tileData, true);
    this.track.setVisible(false);
    this.display.adjustBusy(1);
    this.track.shiftPoints(FixedMath.toFixed(9));
    this.display.adjustBusy(1);
    this.mapWidth = this.track.getWidth() << 10;
    this.mapHeight = this.track.getHeight() << 10;
    // On a new level the camera starts at the map's right end so the intro pan sweeps back to the
    // start; a retry of the same level keeps the last scroll.
    if (this.lastTrack != GameData.instance.getSelectedIndex()) {
      this.lastTrack = GameData.instance.getSelectedIndex();
      this.scrollX = (this.track.getWidth() << 10) - this.viewWidth;
    }

    this.display.adjustBusy(1);
    // startPoints are in pixels: entries 0 and 1 place the start flag, 2 and 3 the goal flag. With
    // four entries the finish line is the goal flag x.
    this.riders[0].lastX = desc.startPoints[0] << 10;
    this.riders[1].lastX = this.riders[0].lastX;
    this.finishLine = desc.startPoints[desc.startPoints.length - 2] << 10;
    this.scene = new Panel();
    this.scene.attach(this);
    // Rider 0 joins the scene unless in solo mode, rider 1 only when a ghost is stored; each needs
    // its skeleton, wheels and head added.
    if (!soloMode) {
      this.initRider(this.riders[0]);
      this.riders[0].active = true;
      this.riders[0].skeleton.setVisible(true);
      this.scene.add(this.riders[0].skeleton);
      this.scene.add(this.riders[0].backWheel);
      this.scene.add(this.riders[0].frontWheel);
      this.scene.add(this.riders[0].head);
    } else {
      this.riders[0].active = false;
    }

    this.display.adjustBusy(1);
    if (desc.ghost != null) {
      this.initRider(this.riders[1]);
      this.riders[1].active = true;
      this.riders[1].skeleton.setVisible(true);
      // Rider 1 replays the stored inputs, and ghostTime keeps the stored time.
      this.riders[1].inputLog = new Timeline(desc.ghost.settings);
      this.riders[1].timeOffset = 0L;
      this.ghostTime = desc.ghost.score;
      this.scene.add(this.riders[1].skeleton);
      this.scene.add(this.riders[1].backWheel);
      this.scene.add(this.riders[1].frontWheel);
      this.scene.add(this.riders[1].head);
    } else {
      this.riders[1].active = false;
    }

    this.display.adjustBusy(1);
    this.doubleRider = this.riders[0].active && this.riders[1].active;
    this.scatterParticles();
    this.display.adjustBusy(1);
    this.startFlag.setPosition(desc.startPoints[0], desc.startPoints[1]);
    this.goalFlag.setPosition(desc.startPoints[2], desc.startPoints[3]);
    this.scene.add(this.startFlag);
    this.scene.add(this.goalFlag);
    // Obstacles are packed as triples of x, y and image index; those whose image is null are
    // skipped.
    short[] obstacles = desc.obstacles;
    int obstacleCount = obstacles.length / 3;
    int i = 0;
    for (int j = 0; j < obstacleCount; j++) {
      if (this.treeImages[obstacles[i + 2]] != null) {
        Widget treeSprite = new TiledSprite(this.treeImages[obstacles[i + 2]]);
        treeSprite.setPosition(obstacles[i + 0], obstacles[i + 1]);
        this.scene.add(treeSprite);
      }
      i += 3;
    }

    this.display.adjustBusy(1);
    this.scene.add(this.mapRenderer);
    desc.clearCache();
    // Starts the intro pan phase that paint handles.
    this.countdown = 32;
    this.display.adjustBusy(1);
    this.clearOverlay();
    this.hud.noBoost = false;
    // On a level whose unlock bit is not yet set, except the last, the info panel lists each
    // positive target as a line like "2x name", slot 8 as a formatted time, and for the first nine
    // levels an extra text; the last level gets a single text.
    if (!soloMode) {
      GameData campaign = GameData.instance;
      TitleScreen t = (TitleScreen) this.display;
      int idx = campaign.getSelectedIndex();
      BaseScreen info = (BaseScreen) t.getItem(26);
      if (idx < campaign.getCount() - 1) {
        int performed = 1 << idx;
        if ((performed & t.getSetting(3)) == 0) {
          StringBuffer buf = new StringBuffer(40);
          buf.append(ItemNames.getString(49));

          for (int slot = 0; slot < 9; slot++) {
            if (slot < 8) {
              int reward = GameData.stageScores[idx][slot];
              if (reward > 0) {
                buf.append('\n');
                buf.append(Integer.toString(reward));
                buf.append('x');
                buf.append(' ');
                buf.append(ItemNames.getString(GameData.statNames[slot]));
              }
            } else if (GameData.stageScores[idx][slot] > 0) {
              buf.append('\n');
              buf.append(ItemNames.getString(50));
              buf.append(' ');
              buf.append(GameData.formatTime(GameData.stageScores[idx][slot]));
            }
          }

          if (idx < 9) {
            buf.append('\n');
            buf.append('\n');
            buf.append(ItemNames.getString(56 + idx));
          }

          info.title = buf.toString();
          info.shadowColor = 0x404040;
          this.hud.noBoost = true;
          this.refreshStatus();
        }
      } else {
        info.title = ItemNames.getString(83);
        info.shadowColor = 0x404040;
        this.hud.noBoost = true;
        this.refreshStatus();
      }
    }

    // ready is set before the last progress step; clearing loading last lets paint and setActive
    // act on the finished level.
    this.ready = true;
    this.display.adjustBusy(1);
    System.gc();
    this.hud.resetDigits();
    this.hud.setValue(0, true);
    this.hud.setDirty(false);
    this.display.adjustBusy(-1);
    this.loading = false;
  }
}
