package unnamed;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

// Starts the game in MicroEmulator's headless mode, in this JVM, and presses the phone's buttons.
final class Phone {
    /**
     * The CNM class of the current run. Each start loads it again, so a restart gives a different
     * class.
     */
    static Class<?> game;

    // Starts the game; the RecordStore is kept in files under a home of this JVM's own, so that a
    // second start finds what the first one saved.
    static void start() {
        // Only the first start makes a home, so a restart finds the records saved before it.
        if (game == null) {
            try {
                // The temporary directory is made under target, which must already exist.
                System.setProperty("user.home", Files.createTempDirectory(Paths.get("target"), "home").toString());
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        // Kept so that a restart waits for the new CNM class and not the old one.
        Class<?> before = game;
        // The MIDlet can come up after main returns, so the wait below covers that.
        Headless.main(new String[] {"--rms", "file", "--device", "device/phone.xml", "unnamed.CNM"});
        await(() -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("unnamed.CNM")
                && MIDletBridge.getCurrentMIDlet().getClass() != before);
        game = MIDletBridge.getCurrentMIDlet().getClass();
        // sync and await lock on gameCanvas, so it must exist before any test goes on.
        await(() -> get("gameCanvas") != null);
    }

    // The phone closes the game, then starts it again.
    static void restart() throws Exception {
        access().destroyApp(true);
        start();
    }

    static MIDletAccess access() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
    }

    static J2SEButton button(String name) {
        // Button names come from device/phone.xml, and an unknown name throws.
        for (Object b : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) b).getName().equals(name)) {
                return (J2SEButton) b;
            }
        }
        throw new IllegalArgumentException(name);
    }

    static J2SEInputMethod input() {
        return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    }

    static void hold(String name) {
        input().buttonPressed(button(name), '\0');
    }

    static void release(String name) {
        input().buttonReleased(button(name), '\0');
    }

    // Types on the keypad: digits, '*' and '#'.
    static void type(String keys) {
        for (char c : keys.toCharArray()) {
            // '*' and '#' have named buttons. Every other character names its own button.
            press(c == '*' ? "ASTERISK" : c == '#' ? "POUND" : String.valueOf(c));
        }
    }

    static void press(String... names) {
        for (String name : names) {
            hold(name);
            release(name);
        }
    }

    // Waits for the condition, then for the end of the step or paint that made it hold, so that
    // what the test reads next is what that step left.
    static void await(BooleanSupplier condition) {
        // Gives up after 30 seconds and polls every 10 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Before the canvas exists there is nothing to lock on.
        if (game != null && get("gameCanvas") != null) {
            // An empty block under the lock waits for whatever holds it to finish.
            sync(() -> { });
        }
    }

    // A static of the running game's CNM, which MicroEmulator's own class loader loaded.
    static Object get(String name) {
        // game is null until start has run.
        return get(game, name);
    }

    // A field of an object, or a static of a class, private ones too.
    static Object get(Object owner, String name) {
        try {
            Field f = declared(owner, name);
            // A Class owner means a static field, which is read with a null instance.
            return f.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            declared(owner, name).set(owner instanceof Class ? null : owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field declared(Object owner, String name) throws NoSuchFieldException {
        // getDeclaredField finds only the class's own fields, not inherited ones.
        Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    // Calls a method of an object, or a static of a class, by its name and argument count.
    static Object call(Object owner, String name, Object... args) {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        // Only declared methods are searched, so inherited ones are not found. With two of the
        // same name and count, which one is picked is not fixed.
        for (java.lang.reflect.Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    // Boxed arguments must match the parameter types, which is why setState is
                    // given (byte) 2.
                    return m.invoke(owner instanceof Class ? null : owner, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError(name);
    }

    // Runs between two steps of the game's loop.
    static void sync(Runnable r) {
        // Only shuts out game code that locks this same gameCanvas object.
        synchronized (get("gameCanvas")) {
            r.run();
        }
    }

    static int read(String name) {
        // Any numeric field, from byte to long, comes back as an int.
        return ((Number) get(name)).intValue();
    }

    static int field(Object object, String name) {
        return ((Number) get(object, name)).intValue();
    }

    static Object player() {
        return get("spawnedPlayer");
    }

    // The player's state: 0 walk, 1 stand, 2 fall, 3 jump, 6 bounce, 7 roll, 10 dying.
    static int state() {
        return field(player(), "state");
    }

    static int column() {
        // The tile column of the player's centre, since + binds before >>. posX 256 and width 128
        // give 320 >> 8 = 1.
        return field(player(), "posX") + field(player(), "width") / 2 >> 8;
    }

    static int row() {
        // The tile row of the player's lowest unit. posY 2304 and height 256 give 2559 >> 8 = 9.
        return field(player(), "posY") + field(player(), "height") - 1 >> 8;
    }

    // Sets the player down on a tile between two steps, falling straight down.
    static void drop(int col, int row) {
        sync(() -> {
            call(player(), "setTilePosition", col, row);
            set(player(), "velocityX", 0);
            // setState takes a byte. A boxed Integer would not match it.
            call(player(), "setState", (byte) 2);
        });
    }

    // Drops the player on a tile and waits until a step has landed it there.
    static void place(int col, int row) {
        drop(col, row);
        try {
            // State 1 is standing, which means the player has landed and is not still falling
            // through the row.
            await(() -> column() == col && row() == row && state() == 1);
        } catch (AssertionError e) {
            // Reports where the player stands, so a wrong tile can be told from a timeout.
            throw new AssertionError("not standing at " + col + "," + row + ": " + column() + "," + row() + " state " + state());
        }
    }

    // The first enemy (live object) or item (active object) of a type.
    static Object find(String list, int type) {
        Object[] objects = (Object[]) get(list);
        for (Object o : objects) {
            // The lists hold null slots.
            if (o != null && field(o, "type") == type) {
                return o;
            }
        }
        throw new AssertionError("no " + type + " in " + list);
    }

    // Stands the player near an enemy and waits until it has appeared.
    static Object near(int type, int col) {
        Object enemy = find("liveObjects", type);
        place(col, 10);
        await(() -> field(enemy, "state") == 0);
        return enemy;
    }

    // The player meets the enemy, between two steps.
    static void touch(Object enemy) {
        // Only posX is moved, so the player and the enemy must already be on the same floor.
        sync(() -> set(player(), "posX", field(enemy, "posX")));
    }

    // The cheat that wins the level, then Next on the summary.
    static void nextLevel(int stage) {
        // 244946 is the win cheat.
        type("244946");
        await(() -> read("playState") == 1);
        press("SOFT1");
        // Also waits for state 1, so the player has landed on the new level.
        await(() -> read("stage") == stage && read("screenMode") == 3
                && read("playState") == 0 && state() == 1);
    }

    // New Game, Level 1: the level is being played.
    static void startLevel1() {
        start();
        openMainMenu(0);
        press("SELECT");
        // menuType 2 is the level list.
        await(() -> read("menuType") == 2);
        // Waits for the rows to stop before selecting, as every menu press here does.
        awaitSettled();
        press("SELECT");
        await(() -> read("screenMode") == 3 && read("gameState") == 1 && read("playState") == 0);
        await(() -> state() == 1);
    }

    // The title scene's walker has reached the column that its screen waits for.
    static void awaitArrived(int subMode) {
        // Within 512, two tiles, of the target.
        await(() -> read("subMode") == subMode
                && Math.abs(field(get("player"), "posX") - read("scrollTarget")) <= 512);
    }

    // The menu's rows have stopped sliding.
    static void awaitSettled() {
        // Settled means menuScroll equals menuIndex << 8. Row -1 gives -256.
        await(() -> read("menuScroll") == read("menuIndex") << 8);
    }

    // From the title scene, the main menu with its selection at the given row.
    static void openMainMenu(int row) {
        awaitArrived(1);
        press("SOFT1");
        awaitArrived(2);
        for (int i = 1; i <= row; i++) {
            press("DOWN");
            // A copy of i, because the lambda needs a value that does not change.
            int next = i;
            // Each DOWN must land before the next press.
            await(() -> read("menuIndex") == next);
        }
        awaitSettled();
    }
}
