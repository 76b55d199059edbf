/*
 * Unlocks all levels by cheat, starts level 6 from the list, takes its last tokens so the reward
 * appears, reads through The End, and checks that Bonus is shown and then stays in the main menu
 * after a restart.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class LastLevelTest {
    /**
     * Null slots in the array are skipped.
     */
    static boolean has(int type) {
        return Arrays.stream((Object[]) Phone.get("activeObjects"))
                .anyMatch(o -> o != null && Phone.field(o, "type") == type);
    }

    static boolean menuHasBonus() {
        return Arrays.asList((String[]) Phone.get("menuLabels")).contains("Bonus");
    }

    @Test
    public void lastTokenBringsTheRewardAndTheEndingUnlocksBonus() throws Exception {
        Phone.startLevel1();
        // Cheat 1, as in CheatsTest: all six stages are unlocked.
        Phone.type("538357");
        // With a game on, Continue is row 0, so New Game is the row 1 picked below.
        Phone.press("SOFT1");
        Phone.awaitArrived(2);
        Phone.press("DOWN");
        Phone.await(() -> Phone.read("menuIndex") == 1);
        Phone.awaitSettled();
        Phone.press("SELECT");
        Phone.await(() -> Phone.read("menuType") == 2);
        assertEquals("all levels", 6, ((String[]) Phone.get("menuLabels")).length);
        Phone.awaitSettled();
        // UP from row 0 wraps to index -1, the list's last row: level 6, stage 5.
        Phone.press("UP");
        Phone.await(() -> Phone.read("menuIndex") == -1);
        Phone.awaitSettled();
        Phone.press("SELECT");
        Phone.await(() -> Phone.read("stage") == 5 && Phone.read("screenMode") == 3 && Phone.state() == 1);

        // Takes the tokens on these columns; the level-end sign stays until the player reaches it
        // at column 70.
        for (int col : new int[] {18, 30, 52, 60}) {
            Phone.place(col, 16);
        }
        assertTrue("the level-end sign stands", has(15));
        Phone.place(70, 16);
        Phone.await(() -> !has(15));
        Object reward = Phone.find("activeObjects", 16);
        // The reward stands on tile column 103, where the player is dropped next.
        assertEquals(103, Phone.call(reward, "getCenterTileX"));

        Phone.drop(103, 16);
        Phone.await(() -> Phone.read("dialogMode") == 1);
        assertEquals("The End", Phone.get("dialogTitle"));
        // Each SELECT turns a page, seen as a new lines array, until the dialog closes.
        while (Phone.read("dialogMode") != 0) {
            Object lines = Phone.get("dialogLines");
            Phone.press("SELECT");
            Phone.await(() -> Phone.get("dialogLines") != lines || Phone.read("dialogMode") == 0);
        }
        Phone.awaitArrived(7);
        assertEquals("Bonus", Phone.get("textTitle"));
        Phone.press("SOFT1");
        Phone.awaitArrived(2);
        assertTrue(menuHasBonus());

        Phone.restart();
        Phone.openMainMenu(0);
        assertTrue("Bonus stays", menuHasBonus());
        Phone.press("DOWN");
        Phone.await(() -> Phone.read("menuIndex") == 1);
        Phone.awaitSettled();
        Phone.press("SELECT");
        Phone.awaitArrived(7);
        assertEquals("Bonus", Phone.get("textTitle"));
    }
}
