/*
 * Starts level 1 through New Game and checks what the player begins with: stage 0, column 1 on row
 * 10, three lives, five hits, and the totals counted for the summary.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelStartTest {
    @Test
    public void newGameOpensTheLevelListAndStartsLevelOne() {
        Phone.startLevel1();
        assertEquals(0, Phone.read("stage"));
        assertEquals("level 1's map", 72, ((int[]) Phone.get("mapWidths"))[1]);
        assertEquals(1, Phone.column());
        assertEquals(10, Phone.row());
        assertEquals(3, Phone.read("lives"));
        assertEquals(5, Phone.field(Phone.player(), "hits"));
        // Kinds 6-11 counted for the summary: coins, the gold coin, no balls, five tokens.
        assertArrayEquals(new int[] {7, 1, 0, 0, 0, 5}, (int[]) Phone.get("itemTotals"));
    }
}
