import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs the built MIDlet (target/classes) in MicroEmulator's headless mode inside the test JVM,
 * presses its keys, and reads the game's state through the MIDlet's class loader. Each test class
 * gets a JVM, and so a fresh game, of its own.
 */
public abstract class GameTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static ClassLoader loader;

    @BeforeClass
    public static void startMidlet() throws Exception {
        Thread emulator = new Thread(() -> Headless.main(new String[] { "--rms", "memory", "--appclasspath",
                "target/classes", "CMIDlet" }));
        emulator.setDaemon(true);
        emulator.start();
        waitUntil("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("CMIDlet"), 20000);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    static Field field(Class<?> c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
        throw new NoSuchFieldException(name);
    }

    static Object get(String cls, String name) {
        try {
            return field(loader.loadClass(cls), name).get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A field of an object of the game's. */
    static Object of(Object obj, String name) {
        try {
            return field(obj.getClass(), name).get(obj);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int num(String cls, String name) {
        return ((Number) get(cls, name)).intValue();
    }

    static int num(Object obj, String name) {
        return ((Number) of(obj, name)).intValue();
    }

    static void set(String cls, String name, Object value) {
        try {
            field(loader.loadClass(cls), name).set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Object call(Object target, String cls, String name, Object... args) {
        try {
            for (Method m : loader.loadClass(cls).getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no method " + name);
    }

    static Object canvas() {
        return get("CMIDlet", "game");
    }

    static int screen() {
        return num("GameCanvas", "screenState");
    }

    static void keyDown(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    static void keyUp(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    /** A short press: the game sees the key for one frame. */
    static void press(int code) {
        keyDown(code);
        keyUp(code);
        frames(3);
    }

    static void press(int code, int times) {
        for (int i = 0; i < times; i++)
            press(code);
    }

    /** Waits while the game's frame counter moves n times. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            int at = num("GameCanvas", "frameCount");
            long end = System.currentTimeMillis() + 5000;
            while (num("GameCanvas", "frameCount") == at && System.currentTimeMillis() < end)
                sleep(1);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void waitUntil(String what, BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting until " + what);
            Thread.yield();
        }
    }

    static void waitScreen(int state) {
        waitUntil("screen " + state, () -> screen() == state, 20000);
    }

    /** From the start to the main menu. */
    static void toMenu() {
        waitScreen(2);
        frames(2);
    }

    /** The main menu's first entry, the first unlocked level, its stage, then past the story text into play. */
    static void playStage(int level, int stage) {
        toMenu();
        press(SELECT);
        waitScreen(3);
        press(RIGHT, level);
        press(SELECT);
        waitScreen(4);
        press(RIGHT, stage);
        press(SELECT);
        waitStory();
        press(SELECT);
        waitUntil("play", () -> num("GameCanvas", "subState") == 0, 5000);
    }

    static Object cursor() {
        return get("Unit", "cursor");
    }

    static Object entity(int index) {
        return ((Object[]) get("GameWorld", "entities"))[index];
    }

    /** Moves the cursor to within 3 pixels of (x, y) with the direction keys. */
    static void aim(int x, int y) {
        for (int i = 0; i < 400; i++) {
            int dx = x - num(cursor(), "posX"), dy = y - num(cursor(), "posY");
            if (Math.abs(dx) <= 3 && Math.abs(dy) <= 3)
                return;
            int key = Math.abs(dx) > 3 ? (dx < 0 ? LEFT : RIGHT) : (dy < 0 ? UP : DOWN);
            int distance = Math.abs(dx) > 3 ? Math.abs(dx) : Math.abs(dy);
            keyDown(key);
            frames(distance > 12 ? 2 : 1);
            keyUp(key);
            frames(2);
        }
        fail("cursor not at " + x + "," + y + " but " + num(cursor(), "posX") + "," + num(cursor(), "posY"));
    }

    /** Aims at (x, y), selects, and waits until the squad has settled. */
    static void walkTo(int x, int y) {
        aim(x, y);
        press(SELECT);
        waitUntil("the squad settles", () -> num(get("Unit", "head"), "orderState") == 3, 30000);
    }

    /** Waits for a stage to load and show its first story text. */
    static void waitStory() {
        waitUntil("the stage's story text", () -> screen() == 12 && subState() == 4, 20000);
    }

    static int subState() {
        return num("GameCanvas", "subState");
    }

    /** Selects what is at (x, y) and waits for the progress bar that the squad's action starts. */
    static void actOn(int x, int y) {
        aim(x, y);
        press(SELECT);
        waitUntil("the action's bar", () -> subState() == 2, 30000);
        waitUntil("the bar ends", () -> subState() != 2, 5000);
    }

    /** A rescue or a defusal shows its message, then the remaining count. */
    static void messageThenCount(int resultType, String remaining, int count) {
        assertEquals(3, subState());
        assertEquals(resultType, num("GameCanvas", "resultType"));
        press(SELECT);
        assertTrue("the remaining count", (Boolean) get("GameWorld", "finished"));
        assertEquals(count, num("GameWorld", remaining));
        press(SELECT);
    }
}
