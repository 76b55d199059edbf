/*
 * Leaves a level with the second soft key and picks Continue, the menu's first row, checking that
 * play resumes with the same player object, where it stood and with the coin it had taken.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void softKeyGoesToTheMenuAndContinueResumesTheLevel() {
        Phone.startLevel1();
        // Column 13 holds a coin; taking it leaves one coin and six of seven, which the last
        // asserts check outlived the menu.
        Phone.place(13, 10);
        Phone.place(4, 10);
        Object player = Phone.player();
        int x = Phone.field(player, "posX");

        Phone.press("SOFT2");
        Phone.awaitArrived(2);
        assertEquals("Continue", ((String[]) Phone.get("menuLabels"))[0]);
        assertEquals(0, Phone.read("menuIndex"));
        Phone.awaitSettled();
        Phone.press("SELECT");
        Phone.await(() -> Phone.read("screenMode") == 3 && Phone.read("playState") == 0);

        assertSame(player, Phone.player());
        assertEquals(x, Phone.field(player, "posX"));
        assertEquals(6, ((int[]) Phone.get("itemCounts"))[0]);
        assertEquals(1, Phone.read("coins"));
    }
}
