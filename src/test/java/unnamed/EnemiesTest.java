/*
 * Each test meets one enemy in a single level started for the class, so name order fixes the
 * sequence and what each test leaves is where the next begins; the first three end by placing the
 * player back at column 2.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Level 1's hedgehog (type 0), beetle (type 3) and bird (type 7), in the order of the names.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemiesTest {
    @BeforeClass
    public static void start() {
        Phone.startLevel1();
    }

    static int hits() {
        return Phone.field(Phone.player(), "hits");
    }

    /**
     * Sets the facing by comparing positions, so a roll or a throw heads at the enemy.
     */
    static void face(Object enemy) {
        Phone.sync(() -> Phone.set(Phone.player(), "facingLeft",
                Phone.field(enemy, "posX") < Phone.field(Phone.player(), "posX")));
    }

    @Test
    public void contactHurtsAndBlinks() {
        Object hedgehog = Phone.near(0, 45);
        int before = hits();
        Phone.touch(hedgehog);
        Phone.await(() -> hits() == before - 1);
        // blinkTimer is a static of the player's class, so it is read through the class.
        assertTrue("blinks", Phone.field(Phone.player().getClass(), "blinkTimer") > 0);
        Phone.place(2, 10);
    }

    @Test
    public void eggFromABirdHurts() {
        Object bird = Phone.near(7, 64);
        // Waits until the blink from the earlier hit has ended before counting hits.
        Phone.await(() -> Phone.field(Phone.player().getClass(), "blinkTimer") == 0);
        int before = hits();
        // A walkDistance of 4097 leads the bird to lay its egg, seen as one projectile.
        Phone.sync(() -> Phone.set(bird, "walkDistance", 4097));
        Phone.await(() -> Phone.read("projectileCount") == 1);
        Object egg = ((Object[]) Phone.get("projectiles"))[0];
        assertEquals("an egg", 1, Phone.field(egg, "type"));
        // Centres the player under the egg: the egg's left edge plus half its width, less half the
        // player's width.
        Phone.sync(() -> Phone.set(Phone.player(), "posX",
                Phone.field(egg, "posX") + Phone.field(egg, "width") / 2 - Phone.field(Phone.player(), "width") / 2));
        Phone.await(() -> Phone.read("projectileCount") == 0);
        assertEquals(before - 1, hits());
        Phone.place(2, 10);
    }

    @Test
    public void rollWithThePowerPotionKills() {
        Phone.place(27, 10);
        // Column 27 holds the power potion; canRoll is set once it is taken.
        Phone.await(() -> (Boolean) Phone.get(Phone.player().getClass(), "canRoll"));
        Object hedgehog = Phone.near(0, 45);
        face(hedgehog);
        Phone.press("ASTERISK");
        Phone.await(() -> Phone.state() == 7);
        // An enemy state of 10 or more follows a kill; the second ASTERISK ends the roll, back to
        // standing.
        Phone.await(() -> Phone.field(hedgehog, "state") >= 10);
        Phone.press("ASTERISK");
        Phone.await(() -> Phone.state() == 1);
        Phone.place(2, 10);
    }

    @Test
    public void stompHurtsTheBeetle() {
        Object beetle = Phone.near(3, 32);
        Phone.sync(() -> {
            Object p = Phone.player();
            // Puts the player's feet 8 units above the beetle's top, its posY plus offsetY,
            // falling at speed 16, so the next steps land on it.
            Phone.set(p, "posX", Phone.field(beetle, "posX"));
            Phone.set(p, "posY", Phone.field(beetle, "posY") + Phone.field(beetle, "offsetY")
                    - Phone.field(p, "height") - 8);
            Phone.call(p, "setState", (byte) 2);
            Phone.set(p, "velocityY", 16);
        });
        Phone.await(() -> Phone.field(beetle, "state") == 2);
        assertEquals("one hit left", 1, Phone.field(beetle, "hits"));
        // Player state 3 is a jump: the stomp throws the player back up.
        assertEquals("bounced off", 3, Phone.state());
    }

    @Test
    public void thrownSnailKillsTheBeetle() {
        // Column 23 gives 15 snails to throw.
        Phone.place(23, 10);
        Phone.await(() -> Phone.read("snails") == 15);
        Object beetle = Phone.find("liveObjects", 3);
        // Waits for the beetle, stomped in the test before, to be back at state 2 or below.
        Phone.await(() -> Phone.field(beetle, "state") <= 2);
        // posX counts 256ths of a tile, so >> 8 is the beetle's column; the player stands two
        // columns left of it.
        Phone.place((Phone.field(beetle, "posX") >> 8) - 2, 10);
        face(beetle);
        Phone.press("SELECT");
        Phone.await(() -> Phone.read("snails") == 14);
        Phone.await(() -> Phone.field(beetle, "state") >= 10);
        Phone.await(() -> Phone.read("projectileCount") == 0);
    }
}
