package dornemex;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;

/**
 * Runs the real MIDlet in MicroEmulator's Headless host, in this JVM, and plays it through the
 * host's own event path: keys and taps go to MIDletBridge's DisplayAccess, which queues them to
 * the displayed canvas; frames are counted from the host's screen repaints.
 */
final class GameDriver {
    static final int UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static final AtomicInteger frames = new AtomicInteger();

    /** Ends any game left running, resets the statics a start depends on and starts a new one. */
    static void start() throws Exception {
        if (Game.instance != null) {
            GameCanvas.paused = false;
            GameCanvas.exiting = true;
            waitFor(() -> Game.instance == null, 5000, "the previous game did not end (a paused loop never sees exiting)");
        }
        Game.startCount = 0;
        GameCanvas.exiting = GameCanvas.paused = false;
        GameCanvas.clearKeys();
        field(GameCanvas2.class, "instance").set(null, null);
        Headless.main(new String[] {"--appclassloader", "system", "dornemex.Game"});
        Object context = get(Common.class, get(Common.class, null, "instance"), "emulatorContext");
        ((NoUiDisplayComponent) ((EmulatorContext) context).getDisplayComponent())
                .addDisplayRepaintListener(image -> frames.incrementAndGet());
        waitFor(GameDriver::shown, 10000, "the game's canvas was never shown");
        frames.set(0);
        waitFrames(2);
    }

    /** The new game's canvas is the host's current screen. */
    private static boolean shown() {
        Game game = Game.instance;
        DisplayAccess display = game == null || MIDletBridge.getMIDletContext(game) == null ? null
                : host().getDisplayAccess();
        return display != null && display.getCurrent() == game.canvas;
    }

    /** A new game chosen on the title, once it stands on the map. */
    static GameCanvas2 newGame() throws Exception {
        start();
        waitFor(() -> state() == GameCanvas2.SOUND_PROMPT, 5000, "no sound prompt");
        press(SOFT_RIGHT);
        waitFor(() -> state() == GameCanvas2.TITLE, 9000, "no title");
        waitFrames(3);
        press(FIRE);
        waitFor(() -> state() == GameCanvas2.MAP, 20000, "the new game never reached the map");
        return GameCanvas2.getInstance();
    }

    static int frames() {
        return frames.get();
    }

    static MIDletAccess host() {
        return MIDletBridge.getMIDletAccess(Game.instance);
    }

    static byte state() {
        return GameCanvas2.getInstance().state;
    }

    /** A private number field of the screens (GameUi). */
    static int ui(String field) {
        return ((Number) get(GameUi.class, GameCanvas2.getInstance().ui, field)).intValue();
    }

    static void press(int code) throws InterruptedException {
        hold(code, 3);
    }

    static void hold(int code, int count) throws InterruptedException {
        DisplayAccess display = host().getDisplayAccess();
        display.keyPressed(code);
        waitFrames(count);
        display.keyReleased(code);
    }

    static void tap(int x, int y) throws InterruptedException {
        DisplayAccess display = host().getDisplayAccess();
        display.pointerPressed(x, y);
        waitFrames(3);
        display.pointerReleased(x, y);
    }

    /** Waits until the loop has drawn count more frames, or has been told to end the game. */
    static void waitFrames(int count) throws InterruptedException {
        int target = frames.get() + count;
        waitFor(() -> frames.get() >= target || GameCanvas.exiting, 5000, count + " frames did not run");
    }

    /** Whether the condition came true within the time. */
    static boolean within(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(2);
        }
        return true;
    }

    static void waitFor(BooleanSupplier condition, long millis, String message) throws InterruptedException {
        if (!within(condition, millis)) {
            throw new AssertionError(message + " (waited " + millis + " ms)");
        }
    }

    /** A private field's value. */
    static Object get(Class<?> type, Object target, String name) {
        try {
            return field(type, name).get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }
}
