/*
 * Spends all three lives across levels 1 to 3, enters a high score name by keypad after The End,
 * and then, in the test that name order runs second, checks that the saved table outlives a
 * restart of the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DyingTest {
    // The level is played again from its start, with full health.
    static void awaitRestart(int lives, int stage) {
        // lives counts those left after the death: 3 at the start, so 2, 1 and 0 in the three
        // calls below.
        Phone.await(() -> Phone.read("lives") == lives && Phone.read("stage") == stage
                && Phone.read("screenMode") == 3 && Phone.read("gameState") == 1 && Phone.state() == 1);
        assertEquals(1, Phone.column());
        assertEquals(5, Phone.field(Phone.player(), "hits"));
    }

    @Test
    public void dyingRestartsTheLevelUntilTheLastLifeEndsTheGame() {
        Phone.startLevel1();
        Phone.place(13, 10);
        // Column 13 holds a coin; waiting for six of seven lets the restart be seen to put it
        // back.
        Phone.await(() -> ((int[]) Phone.get("itemCounts"))[0] == 6);
        Object hedgehog = Phone.near(0, 45);
        // One hit left, so the hedgehog's touch kills.
        Phone.sync(() -> Phone.set(Phone.player(), "hits", 1));
        Phone.touch(hedgehog);
        awaitRestart(2, 0);
        assertEquals("the coin is back", 7, ((int[]) Phone.get("itemCounts"))[0]);
        assertEquals(0, Phone.read("coins"));

        Phone.nextLevel(1);
        // Falling from column 6 of level 2 costs the second life.
        Phone.drop(6, 10);
        awaitRestart(1, 1);

        Phone.nextLevel(2);
        Phone.drop(40, 10);
        awaitRestart(0, 2);

        // With no life left, 3000 ranks second, between the 5000 and 2500 entries asserted below,
        // so the name dialog follows The End.
        Phone.sync(() -> Phone.set(Phone.game, "score", 3000));
        Phone.drop(40, 10);
        Phone.await(() -> Phone.read("dialogMode") == 1);
        assertEquals("The End", Phone.get("dialogTitle"));
        Phone.press("SOFT1");
        Phone.await(() -> Phone.read("dialogMode") == 2);
        assertEquals("Bravo!", Phone.get("dialogTitle"));

        // Two presses of 2 cycle A to B and two of 3 give E; SOFT2 then deletes the last letter,
        // leaving B.
        Phone.type("22");
        Phone.await(() -> "B".equals(Phone.call(Phone.game, "getNameString")));
        Phone.type("33");
        Phone.await(() -> "BE".equals(Phone.call(Phone.game, "getNameString")));
        Phone.press("SOFT2");
        Phone.await(() -> "B".equals(Phone.call(Phone.game, "getNameString")));
        Phone.press("SOFT1");
        Phone.awaitArrived(8);
        assertArrayEquals(new String[] {"Ace", "B", "Bolt"}, (String[]) Phone.get("highScoreNames"));
        assertArrayEquals(new int[] {5000, 3000, 2500}, (int[]) Phone.get("highScores"));
        Phone.press("SOFT1");
        Phone.awaitArrived(1);
    }

    @Test
    public void scoresAreKeptAfterARestart() throws Exception {
        // Runs after the first test, so the table read here is the one that test saved.
        Phone.restart();
        Phone.openMainMenu(1);
        Phone.press("SELECT");
        Phone.awaitArrived(8);
        assertArrayEquals(new String[] {"Ace", "B", "Bolt"}, (String[]) Phone.get("highScoreNames"));
    }
}
