/*
 * Moves the player through levels 1 and 2 in one game started for the class, checking column, row
 * and state: diagonal jumps, walking, passing up and down through a platform, a wall and a
 * trampoline.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoveTest {
    @BeforeClass
    public static void start() {
        Phone.startLevel1();
    }

    static boolean facingLeft() {
        return (Boolean) Phone.get(Phone.player(), "facingLeft");
    }

    @Test
    public void walksJumpsDiagonallyAndDropsThroughAFloor() {

        // Key 3 jumps up and right, key 1 up and left: state 3 with the matching facing.
        Phone.press("3");
        Phone.await(() -> Phone.state() == 3 && !facingLeft());
        Phone.await(() -> Phone.state() == 1);
        int right = Phone.column();
        assertTrue("jumped right: " + right, right >= 4);
        assertEquals(10, Phone.row());

        Phone.press("1");
        Phone.await(() -> Phone.state() == 3 && facingLeft());
        Phone.await(() -> Phone.state() == 1);
        assertTrue("jumped left", Phone.column() < right);

        Phone.hold("RIGHT");
        // Column 7 lies under a platform whose top is row 8, as the UP jump below shows.
        Phone.await(() -> Phone.column() >= 7);
        Phone.release("RIGHT");
        Phone.await(() -> Phone.state() == 1);
        assertEquals("walked under the platform", 10, Phone.row());

        // Up through the platform from below, and down through it again.
        Phone.press("UP");
        Phone.await(() -> Phone.state() == 3);
        Phone.await(() -> Phone.state() == 1);
        assertEquals("on the platform", 8, Phone.row());
        Phone.press("DOWN");
        Phone.await(() -> Phone.state() == 2);
        Phone.await(() -> Phone.state() == 1);
        assertEquals("dropped through", 10, Phone.row());
    }

    @Test
    public void wallsStopAndTheTrampolineBounces() throws Exception {
        Phone.place(54, 10);
        Phone.hold("RIGHT");
        // RIGHT stays held for half a second after column 55, so a step past the block would show.
        Phone.await(() -> Phone.column() == 55);
        Thread.sleep(500);
        Phone.release("RIGHT");
        assertEquals("stopped by the block at column 56", 55, Phone.column());

        Phone.nextLevel(1);
        // Column 31 of level 2 holds the trampoline; state 6 is its bounce.
        Phone.drop(31, 10);
        Phone.await(() -> Phone.state() == 6);
        Phone.await(() -> Phone.state() == 1);
        assertEquals("up on the high platform", 4, Phone.row());
    }
}
