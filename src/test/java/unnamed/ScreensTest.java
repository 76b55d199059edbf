/*
 * Drives the main menu through Phone. The class setup starts the phone once and opens the main
 * menu. Each test then moves the selection to a row, selects it, checks what the screen publishes
 * and leaves with SOFT1.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// Each test opens a screen from the main menu and leaves it with Back, which shows the menu again.
public class ScreensTest {
    @BeforeClass
    public static void start() {
        Phone.start();
        Phone.openMainMenu(0);
    }

    static void open(int row, int subMode) {
        // Steps one row per key press and waits after each press until menuIndex reports the new
        // row, so no press goes out before the last has taken effect; starting on the target row
        // sends no key at all.
        for (int i = Phone.read("menuIndex"); i != row; ) {
            Phone.press(i < row ? "DOWN" : "UP");
            i += i < row ? 1 : -1;
            // Copied into an effectively final local because the lambda below cannot capture the
            // changing i.
            int next = i;
            Phone.await(() -> Phone.read("menuIndex") == next);
        }
        Phone.awaitSettled();
        Phone.press("SELECT");
        Phone.awaitArrived(subMode);
    }

    static void back() {
        Phone.press("SOFT1");
        Phone.awaitArrived(2);
        assertEquals(0, Phone.read("menuType"));
    }

    @Test
    public void scoresShowsTheTableAndGoesBack() {
        open(1, 8);
        assertArrayEquals(new String[] {"Ace", "Bolt", "Nova"}, (String[]) Phone.get("highScoreNames"));
        assertArrayEquals(new int[] {5000, 2500, 1000}, (int[]) Phone.get("highScores"));
        back();
    }

    @Test
    public void helpShowsItsTextAndGoesBack() {
        open(2, 7);
        assertEquals("Help", Phone.get("textTitle"));
        assertTrue(((String[]) Phone.get("textLines")).length > 5);
        back();
    }

    @Test
    public void aboutScrollsAndGoesBack() {
        open(3, 6);
        Phone.await(() -> Phone.read("aboutScroll") > 0 || Phone.read("aboutLine") > 0);
        back();
    }
}
