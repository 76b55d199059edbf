package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startLoadsThenShowsTheTitleScene() {
        Phone.start();
        assertEquals("loading", 1, Phone.read("screenMode"));
        assertTrue(Phone.read("loadIndex") < 8);

        Phone.awaitArrived(1);
        assertEquals(2, Phone.read("screenMode"));
        assertEquals(8, Phone.read("loadIndex"));
        assertEquals("title scene map", 30, ((int[]) Phone.get("mapWidths"))[0]);
        assertEquals("the walker starts at column 7", 7, Phone.field(Phone.get("player"), "posX") >> 8);
        int[] spriteInfo = (int[]) Phone.get("spriteInfo");
        Phone.await(() -> spriteInfo[9] != 0);
        assertEquals("the logo is a PNG", 0x89504E47, spriteInfo[0]);
        assertEquals("logo width", 100, spriteInfo[9]);
        assertEquals("the soft keys' bitmap font", -3, ((int[]) Phone.get("fontInfo"))[0]);
    }
}
