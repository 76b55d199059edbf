package unnamed;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

// Starts the game in MicroEmulator's headless mode, in this JVM, and presses the phone's buttons.
final class Phone {
    static Class<?> game;

    static void start() {
        Headless.main(new String[] {"--device", "device/phone.xml", "unnamed.CNM"});
        await(() -> MIDletBridge.getCurrentMIDlet() != null);
        game = MIDletBridge.getCurrentMIDlet().getClass();
        await(() -> get("gameCanvas") != null);
    }

    static J2SEButton button(String name) {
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

    static void press(String... names) {
        for (String name : names) {
            hold(name);
            release(name);
        }
    }

    static void await(BooleanSupplier condition) {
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
    }

    // A static of the running game's CNM, which MicroEmulator's own class loader loaded.
    static Object get(String name) {
        try {
            Field f = game.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int read(String name) {
        return ((Number) get(name)).intValue();
    }

    static int field(Object object, String name) {
        try {
            return ((Number) object.getClass().getField(name).get(object)).intValue();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // The title scene's walker has reached the column that its screen waits for.
    static void awaitArrived(int subMode) {
        await(() -> read("subMode") == subMode
                && Math.abs(field(get("player"), "posX") - read("scrollTarget")) <= 512);
    }

    // The menu's rows have stopped sliding.
    static void awaitSettled() {
        await(() -> read("menuScroll") == read("menuIndex") << 8);
    }

    // From the title scene, the main menu with its selection at the given row.
    static void openMainMenu(int row) {
        awaitArrived(1);
        press("SOFT1");
        awaitArrived(2);
        for (int i = 1; i <= row; i++) {
            press("DOWN");
            int next = i;
            await(() -> read("menuIndex") == next);
        }
        awaitSettled();
    }
}
