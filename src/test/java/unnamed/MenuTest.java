/*
 * Opens the main menu with no game on, moves its selection down and up past the top, opens the
 * level list from New Game, then goes back twice, to the menu and then to the title scene.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {
    @Test
    public void mainMenuListsItsItemsMovesAndGoesBack() {
        Phone.start();
        Phone.openMainMenu(0);
        assertEquals(0, Phone.read("menuType"));
        // No game is on and Bonus is locked: Continue and Bonus are left out.
        assertArrayEquals(new String[] {"New Game", "Scores", "Help", "About", "Exit"},
                (String[]) Phone.get("menuLabels"));

        Phone.press("DOWN");
        Phone.await(() -> Phone.read("menuIndex") == 1);
        Phone.awaitSettled();
        // Two UPs from row 1 pass row 0 to index -1, which stands for the list's last row.
        Phone.press("UP", "UP");
        Phone.await(() -> Phone.read("menuIndex") == -1);
        Phone.awaitSettled();
        assertEquals("the list wraps", (byte) 6, ((byte[]) Phone.get("menuIds"))[4]);

        Phone.press("DOWN");
        Phone.await(() -> Phone.read("menuIndex") == 0);
        Phone.awaitSettled();
        Phone.press("SELECT");
        Phone.await(() -> Phone.read("menuType") == 2);
        assertArrayEquals(new String[] {"Level 1"}, (String[]) Phone.get("menuLabels"));

        Phone.press("SOFT1");
        Phone.await(() -> Phone.read("menuType") == 0);
        assertEquals("back on New Game", 0, Phone.read("menuIndex"));
        Phone.press("SOFT1");
        Phone.awaitArrived(1);
        // Back on the title scene the walker heads for 1792, column 7 in 256ths of a tile.
        assertEquals(1792, Phone.read("scrollTarget"));
    }
}
