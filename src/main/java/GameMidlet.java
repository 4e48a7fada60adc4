import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements Runnable {
    public static GameMidlet midlet;
    // Bit 256 ends the game, 512 lets tunes load once the sound question is answered, 0x400000
    // marks the app hidden and 0x800000 asks runStage to redraw.
    public static int flags;
    public static Canvas canvas;
    public static final int FRAME_MILLIS = 50;

    public GameMidlet() {
        midlet = this;
    }

    protected void startApp() {
        // The first start builds the canvas and the game thread; a start after a pause only shows
        // the canvas again.
        if (canvas == null) {
            canvas = new Screen();
            canvas.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(this).start();
        } else {
            // The canvas is still current: setting it again would queue a hideNotify.
            ((Screen) canvas).showNotify();
        }
    }

    protected void pauseApp() {
        flags |= 0x400000;
    }

    protected void destroyApp(boolean unconditional) {
        flags |= 256;
    }

    public static void setPaused(boolean paused) {
        // The sound question calls this with true: until then no tune is loaded.
        if (paused) {
            flags |= 512;
        } else {
            flags &= ~512;
        }
    }

    /**
     * Runs once on the game thread before the first frame. The screen size is stored before the
     * panel and renderer are set up.
     */
    public static void startGame(int width, int height) {
        TileMapScreen.screenWidth = width;
        TileMapScreen.screenHeight = height;
        TileMapScreen.setPanelSize(0, 0, true);
        TileMapScreen.initRenderer();
        GameController.loadSaveRecord();
        GameController.loadGameData();
        GameController.startNewGame();
    }

    public static void runFrame() {
        // updateAnim reads bit 4 of animPhase, so walking poses change every 4 frames.
        TileMapScreen.animPhase++;
        GameController.updateGame();
        // Requested tunes are not loaded until setPaused(true) sets bit 512.
        if ((flags & 512) != 0) {
            GameController.loadRequestedTune();
        }
    }

    /**
     * Runs one frame every FRAME_MILLIS until bit 256 is set, so at most 20 frames a second.
     */
    public void run() {
        startGame(canvas.getWidth(), canvas.getHeight());
        while ((flags & 256) == 0) {
            long start = System.currentTimeMillis();
            runFrame();
            canvas.repaint();
            canvas.serviceRepaints();
            // A frame that took 30 ms sleeps 20; one that took 50 ms or more is followed at once.
            long rest = FRAME_MILLIS - (System.currentTimeMillis() - start);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException e) {
                }
            }
        }
        // The tune player is closed before notifyDestroyed, which comes last.
        GameController.returnToMenu();
        ResourceUtil.releaseAll();
        notifyDestroyed();
    }

    public static int keyCodeFor(Canvas c, int keyCode) {
        // Arrows and fire arrive as their game action; digits and the soft keys keep their code.
        if (keyCode < 0 && c.getGameAction(keyCode) != 0) {
            return c.getGameAction(keyCode);
        }
        return keyCode;
    }

    static class Screen extends Canvas {
        protected void paint(Graphics g) {
            if ((flags & 256) == 0 && TileMapScreen.font != null) {
                // Text is measured with TileMapScreen.font, so it is drawn with it too.
                g.setFont(TileMapScreen.font);
                GameController.drawGame(g);
            }
        }

        protected void keyPressed(int keyCode) {
            TileMapScreen.setKeyState(keyCodeFor(this, keyCode), true);
        }

        protected void keyReleased(int keyCode) {
            TileMapScreen.setKeyState(keyCodeFor(this, keyCode), false);
        }

        /**
         * Sets the same bit as pauseApp; showNotify clears it and asks for a redraw.
         */
        protected void hideNotify() {
            flags |= 0x400000;
        }

        protected void showNotify() {
            flags &= ~0x400000;
            flags |= 0x800000;
        }
    }
}
