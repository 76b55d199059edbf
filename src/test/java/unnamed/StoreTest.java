/*
 * Plays level 1 through the store. The player collects coins by being placed on six cells, opens
 * the store on its cell with POUND, is refused an item that costs more than it holds, buys the
 * third entry with SOFT2 and leaves with SOFT1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StoreTest {
    @Test
    public void storeOnItsCellSellsWhatTheCoinsPayFor() {
        Phone.startLevel1();
        for (int col : new int[] {10, 13, 14, 15, 16, 17}) {
            Phone.place(col, 10);
        }
        Phone.await(() -> Phone.read("coins") == 15);

        Phone.place(20, 10);
        Phone.press("POUND");
        Phone.await(() -> Phone.read("playState") == 2);
        assertEquals(0, Phone.read("storeIndex"));

        Phone.press("SELECT");
        Phone.await(() -> Phone.read("storeScroll") == 0);
        assertEquals("Food costs 35: refused", 15, Phone.read("coins"));

        Phone.press("DOWN", "DOWN");
        Phone.await(() -> Phone.read("storeIndex") == 2 && Phone.read("storeScroll") == 512);
        Phone.press("SOFT2");
        Phone.await(() -> Phone.read("coins") == 0);
        // speedUpTimer is read from the player's class, not from the player object.
        assertEquals("Speed bought", 361, Phone.field(Phone.player().getClass(), "speedUpTimer"));

        Phone.press("SOFT1");
        Phone.await(() -> Phone.read("playState") == 0);
    }
}
