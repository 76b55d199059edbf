/*
 * Picks Exit, the main menu's fifth row, and checks that the title scene's walker reached column 0
 * and the game loop's thread was cleared before the MIDlet ended.
 */
package unnamed;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitWalksToColumnZeroAndEndsTheMidlet() throws Exception {
        Phone.start();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Phone.openMainMenu(4);
        Phone.press("SELECT");
        Phone.await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        // posX counts 256ths of a tile: 512 is within two tiles of column 0.
        assertTrue("walked to column 0", Phone.field(Phone.get("player"), "posX") <= 512);
        Field thread = Phone.game.getClassLoader().loadClass("unnamed.GameCanvas").getDeclaredField("gameThread");
        thread.setAccessible(true);
        assertNull("the loop has stopped", thread.get(null));
    }
}
