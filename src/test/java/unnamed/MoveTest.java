package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoveTest {
    static boolean facingLeft() {
        return (Boolean) Phone.get(Phone.player(), "facingLeft");
    }

    @Test
    public void walksJumpsDiagonallyAndDropsThroughAFloor() {
        Phone.startLevel1();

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
}
