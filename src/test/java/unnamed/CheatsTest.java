/*
 * Types keypad cheats into a running level 1 and checks each by what it changes: cheat 0, named
 * God Mode, lets the player live through a hit at one health, cheat 1 unlocks all six stages, and
 * the third sets playState to 1, the level's end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class CheatsTest {
    static boolean on(int cheat) {
        return ((boolean[]) Phone.get("cheatOn"))[cheat];
    }

    @Test
    public void keypadCheatsGiveGodModeAllLevelsAndWinTheLevel() throws Exception {
        Phone.startLevel1();
        Phone.type("4636633");
        Phone.await(() -> on(0));
        assertEquals("God Mode", ((String[]) Phone.get("CHEAT_NAMES"))[Phone.read("cheatIndex")]);
        Phone.await(() -> Phone.state() == 1);
        Object hedgehog = Phone.near(0, 45);
        Phone.sync(() -> Phone.set(Phone.player(), "hits", 1));
        Phone.touch(hedgehog);
        Phone.await(() -> Phone.field(Phone.player(), "hits") <= 0);
        // Gives the game time to enter state 10, dying, which it would reach without the cheat.
        Thread.sleep(500);
        assertNotEquals("no death", 10, Phone.state());

        Phone.type("538357");
        Phone.await(() -> on(1));
        assertEquals(6, Phone.call(Phone.game, "getUnlockedStages"));

        Phone.place(2, 10);
        Phone.type("244946");
        Phone.await(() -> Phone.read("playState") == 1);
    }
}
