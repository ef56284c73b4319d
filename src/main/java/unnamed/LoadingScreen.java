/*
 * Shows three splash images in turn and a progress bar while a background thread loads sounds,
 * images, map data and strings. start hands the canvas to a new thread running run, which raises
 * ImageCache.loadCount after each step and calls waitForStage, which requests a redraw. Both
 * threads move stage: paint clears the screen on an even stage and moves it to the next odd one,
 * where it draws that stage's image once. The loader moves it on to the next even stage once
 * enough is loaded and the splash has been up two seconds. ready is set when loading ends.
 */
package unnamed;

import cross.NAFMX10XENDEX;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LoadingScreen implements Stage, Runnable {
    private GameCanvas screen;
    public boolean ready;
    public boolean stopped;
    /**
     * Runs from 0 to 5; odd values 1, 3 and 5 show images 0, 1 and 2, and even values make paint
     * clear to white first.
     */
    private int stage;
    private int barHeight;
    private int barY;
    private int barWidth;
    /**
     * Holds the time the current splash began; inside waitForStage it is turned into the time the
     * splash has already been shown.
     */
    private long stageStart;
    private Image[] images;

    public void paint(final Graphics g) {
        if (stopped) return;
        if (stage % 2 == 0) {
            g.setColor(-1);
            g.fillRect(0, 0, screen.width, screen.height);
            ++stage;
        }
        // A local copy, as the loader thread drops the field when it is done.
        final Image[] images = this.images;
        if (images == null) return;
        if (stage == 1 && images[0] != null) {
            g.drawImage(images[0], screen.width >> 1, screen.height - 9 >> 1, Graphics.HCENTER | Graphics.VCENTER);
            images[0] = null;
        }
        if (stage == 3 && images[1] != null) {
            g.drawImage(images[1], screen.width >> 1, screen.height - 9 >> 1, Graphics.HCENTER | Graphics.VCENTER);
            images[1] = null;
        }
        if (stage == 5 && images[2] != null) {
            g.drawImage(images[2], screen.width >> 1, screen.height - 9 - 2, Graphics.BOTTOM | Graphics.HCENTER);
            images[2] = null;
        }
        // barHeight is set only after the third image is fetched in run, so no bar is drawn before
        // that.
        if (barHeight > 0) {
            final int y = screen.height - 9;
            g.setColor(-4144960);
            g.fillRect(5, y, screen.width - 10, 7);
            final int max = y + 1;
            if (ImageCache.tileCount > 0) {
                // Scaling by 1024 before dividing keeps the fraction: barWidth 166, tileCount 47
                // and loadCount 10 give 169984 / 47 = 3616, times 10 is 36160, shifted down is 35
                // pixels.
                final int width = (barWidth << 10) / ImageCache.tileCount * ImageCache.loadCount >> 10;
                g.setColor(-11521155);
                g.fillRect(6, max, width, 5);
            }
        }
    }

    public void update(final int keys) {
    }

    public boolean start(final GameCanvas canvas) {
        screen = canvas;
        new Thread(this).start();
        return true;
    }

    public void stop() {
        stopped = true;
    }

    public void setActive(final boolean show) {
    }

    public int getStatus() {
        return 0;
    }

    // Holds each splash image for at least two seconds before moving on.
    private final void waitForStage() {
        // The three splashes advance once a third, two thirds and then all of tileCount are
        // counted; the sleep makes up the rest of two seconds, so a splash already shown for 1500
        // ms waits 500 more.
        if (stage == 1 && ImageCache.loadCount > ImageCache.tileCount / 3) {
            stageStart = System.currentTimeMillis() - stageStart;
            try {
                Thread.sleep(Math.max(0L, 2000L - stageStart));
            }
            catch (Exception ex) {}
            ++stage;
        }
        if (stage == 3 && ImageCache.loadCount > 2 * ImageCache.tileCount / 3) {
            stageStart = System.currentTimeMillis() - stageStart;
            try {
                Thread.sleep(Math.max(0L, 2000L - stageStart));
            }
            catch (Exception ex2) {}
            ++stage;
        }
        // The last stage waits but does not advance, so stage stays at 5.
        if (stage == 5 && ImageCache.loadCount == ImageCache.tileCount) {
            stageStart = System.currentTimeMillis() - stageStart;
            try {
                Thread.sleep(Math.max(0L, 2000L - stageStart));
            }
            catch (Exception ex3) {}
        }
        // After a move to an even stage this restarts the clock for the next splash, which paint
        // shows after clearing.
        if (stage % 2 == 0) {
            stageStart = System.currentTimeMillis();
        }
        screen.redraw();
        Thread.yield();
    }

    /**
     * Runs the same wait as the loader thread; a step named tileset first loads track image 0.
     */
    public void onLoadStep(final String name) {
        if (name.equals("tileset")) {
            GameData.loadTrackImage(0);
        }
        waitForStage();
    }

    public void run() {
        images = new Image[3];
        stopped = false;
        waitForStage();
        ImageCache.listener = this;
        images[0] = ImageCache.getImage("dbi");
        // Each splash is evicted from the cache right after being fetched; paint drops the copy
        // held in images once it has drawn it.
        ImageCache.evict("dbi");
        stage = 1;
        waitForStage();
        images[1] = ImageCache.getImage("xendex");
        ImageCache.evict("xendex");
        images[2] = ImageCache.getImage("splash");
        ImageCache.evict("splash");
        // Enables the bar in paint; barWidth leaves a 5-pixel margin on each side of the screen.
        barHeight = images[2].getHeight();
        barWidth = screen.width - 10;
        barY = screen.height - barHeight - 4;
        // The total step count; each loadCount++ below moves the bar by one step.
        ImageCache.tileCount = 47;
        ImageCache.loadCount++;
        waitForStage();
        TitleScreen.soundPlayer.onLoadAll(TitleScreen.SIGNAL_START, "/cross/res/sounds.bin", new Integer[] { CommandQueue.TYPE_MIDI, CommandQueue.TYPE_MIDI, CommandQueue.TYPE_MIDI, CommandQueue.TYPE_WAV, CommandQueue.TYPE_WAV, CommandQueue.TYPE_WAV });
        ImageCache.loadCount++;
        waitForStage();
        ImageCache.loadResource("images.png");
        System.gc();
        waitForStage();
        final Image boost = ImageCache.getImage("boost");
        final Image hud = ImageCache.getImage("hud");
        // The map view starts below the boost image and leaves the hud image's height free at the
        // bottom.
        MapRenderer.setView(0, boost.getHeight(), screen.width, screen.height - (boost.getHeight() + hud.getHeight()));
        ImageCache.loadCount++;
        new GameData().load();
        ImageCache.loadCount++;
        waitForStage();
        System.gc();
        ImageCache.loadCount++;
        waitForStage();
        ImageCache.loadShortArray("mapping.bin");
        ImageCache.loadCount++;
        waitForStage();
        GameData.unload();
        ImageCache.loadCount++;
        waitForStage();
        // UNITYLANGUAGE wins over UNITYFORCELANGUAGE; any value longer than two characters becomes
        // null before the strings are loaded.
        String language = NAFMX10XENDEX.getTrimmedAppProperty("UNITYLANGUAGE");
        if (language == null) {
            language = NAFMX10XENDEX.getTrimmedAppProperty("UNITYFORCELANGUAGE");
        }
        if (language != null && language.length() > 2) {
            language = null;
        }
        ItemNames.loadStrings("/cross/res/text.lng", language);
        ImageCache.loadCount++;
        // Forces the count to the total so the bar fills and the last stage's wait condition
        // holds.
        ImageCache.loadCount = ImageCache.tileCount;
        waitForStage();
        ((TitleScreen)screen).buildScreens();
        System.gc();
        // Set only after the screens are built; once images is cleared, paint draws no images or
        // bar.
        ready = true;
        images = null;
    }
    
    
}
