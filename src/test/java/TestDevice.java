import java.io.InputStream;
import java.util.Properties;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** The default MicroEmulator device with no display, and the game started as GameMidlet starts it. */
public class TestDevice {
    /**
     * The game is started at 176 by 220.
     */
    public static final int WIDTH = 176, HEIGHT = 220;
    static RecordStoreManager records;
    static Image screen;

    public static void init() throws Exception {
        // Set before AWT classes load, since there is no display.
        System.setProperty("java.awt.headless", "true");
        // The device and store are built once per JVM; later calls reuse both.
        if (records != null) {
            return;
        }
        final DisplayComponent display = new NoUiDisplayComponent();
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        EmulatorContext context = new EmulatorContext() {
            DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return TestDevice.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        DeviceFactory.setDevice(DeviceImpl.create(context, TestDevice.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        final Properties jad = new Properties();
        // The path is relative, so tests must run from the directory holding game.jad.
        // getAppProperty answers from it.
        InputStream in = new java.io.FileInputStream("game.jad");
        jad.load(in);
        in.close();
        // This store lives in memory: it survives start(true) within a run and is gone when the
        // JVM ends.
        records = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() {
                return records;
            }

            public Launcher getLauncher() {
                return null;
            }

            public String getAppProperty(String key) {
                return jad.getProperty(key);
            }

            public InputStream getResourceAsStream(String name) {
                return TestDevice.class.getResourceAsStream(name);
            }

            public void notifyDestroyed(MIDletContext context) {
            }

            public void destroyMIDletContext(MIDletContext context) {
            }

            public int checkPermission(String permission) {
                return 1;
            }

            public boolean platformRequest(String url) {
                return false;
            }
        });
        records.init(MIDletBridge.getMicroEmulator());
    }

    /** Starts the game as GameMidlet's thread does, on an empty record store unless kept. */
    public static void start(boolean keepSave) throws Exception {
        init();
        if (!keepSave) {
            // Clearing the store means the game starts with no save.
            records.deleteStores();
        }
        new GameMidlet();
        // These statics keep their values between tests, so each is set back here before the game
        // starts.
        GameMidlet.flags = 0;
        ResourceUtil.setMusic(true);
        ResourceUtil.keepCurrent = false;
        GameController.requestedTuneId = -1;
        TileMapScreen.resetKeys();
        // Each start gets a new screen image, so earlier pixels never remain.
        screen = Image.createImage(WIDTH, HEIGHT);
        GameMidlet.startGame(WIDTH, HEIGHT);
    }

    /** Runs frames as the game thread does, painting each. */
    public static void frames(int count) {
        // The loop stops early once bit 256 marks the end of the run.
        for (int i = 0; i < count && (GameMidlet.flags & 256) == 0; i++) {
            GameMidlet.runFrame();
            Graphics g = screen.getGraphics();
            g.setFont(TileMapScreen.font);
            GameController.drawGame(g);
        }
    }

    /** Presses a key (a game action or a key code, as GameMidlet passes them) for one frame. */
    public static void press(int code) {
        // The key is held for one frame and released for one, so the game sees both the press and
        // the release.
        TileMapScreen.setKeyState(code, true);
        frames(1);
        TileMapScreen.setKeyState(code, false);
        frames(1);
    }

    static int held;

    public static void setKey(int code) {
        // Only one key is held at a time; passing 0 releases the current key without holding a new
        // one.
        if (held != 0) {
            TileMapScreen.setKeyState(held, false);
        }
        held = code;
        if (code != 0) {
            TileMapScreen.setKeyState(code, true);
        }
    }

    public static void hold(int code, int count) {
        TileMapScreen.setKeyState(code, true);
        frames(count);
        TileMapScreen.setKeyState(code, false);
    }

    public static final int UP = 1, DOWN = 6, LEFT = 2, RIGHT = 5, FIRE = 8, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** On a stage screen: moves the cursor down from the top to the option and selects it. */
    public static void choose(int option) {
        // The first frame lets a newly entered screen build, and the cursor is assumed to start at
        // the top.
        frames(1);
        for (int i = 0; i < option; i++) {
            press(DOWN);
        }
        press(FIRE);
        frames(1);
    }

    /** Runs frames until the state (and stage, unless -1) is reached, at most count frames. */
    public static boolean until(int state, int stage, int count) {
        for (int i = 0; i < count; i++) {
            if (GameController.state == state && (stage < 0 || GameController.stageId == stage)) {
                // A stage screen is built on the frame after it is entered.
                frames(stage < 0 ? 0 : 1);
                return true;
            }
            frames(1);
        }
        return false;
    }

    /** From the main menu: New game (or Continue) into play, with the map's event dialog closed. */
    public static void play(int option) {
        choose(option);
        // The result is not checked. Up to 20 frames are allowed to reach play, then two more for
        // the event dialog to open.
        until(11, -1, 20);
        frames(2);
        closeDialog();
        frames(1);
    }

    /** Pages an open dialog with the select key until it closes. */
    public static void closeDialog() {
        // At most ten presses are made, so a dialog that never closes cannot loop forever.
        for (int i = 0; i < 10 && (GameController.gameFlags & 32) != 0; i++) {
            press(FIRE);
        }
    }

    /** In play: the pause menu's "Save, main menu", confirmed; true once on the main menu. */
    public static boolean saveToMainMenu() {
        press(SOFT_RIGHT);
        // Option 3 is "Save, main menu", and FIRE confirms it.
        choose(3);
        press(FIRE);
        return until(1, 6, 10);
    }

    /** Starts the game and answers the sound question, ending on the main menu. */
    public static void toMainMenu(boolean keepSave) throws Exception {
        start(keepSave);
        // 110 frames reach the sound question, and SOFT_LEFT (-6) answers it, keeping music on.
        frames(110);
        press(-6);
        frames(2);
    }
}
