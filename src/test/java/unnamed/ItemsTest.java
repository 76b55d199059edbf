/*
 * Takes three items of level 1 in turn and checks each effect, its removal and the running score:
 * 2 for the coin, 15 more for the snails, 25 more for the potion.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class ItemsTest {
    static boolean active(Object item) {
        return Arrays.asList((Object[]) Phone.get("activeObjects")).contains(item);
    }

    @Test
    public void itemsTakeEffectScoreShowTheirPointsAndGo() {
        Phone.startLevel1();
        Object coin = Phone.find("activeObjects", 6);
        // posX counts 256ths of a tile, so >> 8 is the coin's column.
        int col = Phone.field(coin, "posX") >> 8;

        Phone.place(col, 10);
        // The taken coin starts one floating text, its points.
        Phone.await(() -> Phone.read("floatingCount") == 1);
        assertEquals("its points float up", "2", ((String[]) Phone.get("floatingTexts"))[0]);
        assertFalse("the coin is gone", active(coin));
        assertEquals("a coin is money", 1, Phone.read("coins"));
        assertEquals(2, Phone.read("score"));
        assertEquals("six coins left of seven", 6, ((int[]) Phone.get("itemCounts"))[0]);

        Phone.place(23, 10);
        Phone.await(() -> Phone.read("snails") == 15);
        assertEquals("snails to throw", 17, Phone.read("score"));

        // Found before it is taken, since taking it removes it from activeObjects.
        Object potion = Phone.find("activeObjects", 1);
        Phone.place(27, 10);
        Phone.await(() -> !active(potion));
        assertTrue("the power potion lets it roll", (Boolean) Phone.get(potion.getClass(), "canRoll"));
        assertEquals(42, Phone.read("score"));
        assertEquals("health stays at most 5", 5, Phone.field(Phone.player(), "hits"));
    }
}
