/*
 * Checks start-up in two stages: right after Phone.start the loader is still running, and after
 * arrival the title scene's map, walker, logo and soft-key font are in place. It then builds a
 * two-block image set by hand and feeds it to the game's own reader, to check that each block
 * keeps its own frame size.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Test;

public class StartTest {
    @Test
    public void startLoadsThenShowsTheTitleScene() throws IOException {
        Phone.start();
        assertEquals("loading", 1, Phone.read("screenMode"));
        assertTrue(Phone.read("loadIndex") < 8);

        Phone.awaitArrived(1);
        assertEquals(2, Phone.read("screenMode"));
        assertEquals(8, Phone.read("loadIndex"));
        assertEquals("title scene map", 30, ((int[]) Phone.get("mapWidths"))[0]);
        // posX >> 8 is compared with the column, so any posX from 1792 to 2047 passes as column 7.
        assertEquals("the walker starts at column 7", 7, Phone.field(Phone.get("player"), "posX") >> 8);
        int[] spriteInfo = (int[]) Phone.get("spriteInfo");
        // The test waits for the logo's width to be filled in before it reads the slot, since
        // arrival alone does not ensure it.
        Phone.await(() -> spriteInfo[9] != 0);
        assertEquals("the logo is a PNG", 0x89504E47, spriteInfo[0]);
        assertEquals("logo width", 100, spriteInfo[9]);
        assertEquals("the soft keys' bitmap font", -3, ((int[]) Phone.get("fontInfo"))[0]);

        // An image set of two blocks (the second tagged 2) whose frames differ in size.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeShort(1);
        data.writeShort(4);
        data.writeShort(3);
        for (int tag : new int[] {0, 2}) {
            data.writeBytes("FDAT");
            data.writeInt(tag);
            data.writeShort(0);
            // Tag 0 gives a 4x3 PNG and tag 2 an 8x5 one, so the two blocks' frames differ in both
            // width and height; the second frame's entry starts four shorts after the first's.
            byte[] png = png(4 + 2 * tag, 3 + tag);
            data.writeInt(png.length);
            data.write(png);
        }
        data.writeInt(0);
        Phone.sync(() -> {
            Phone.call(Phone.game, "clearImageSet", 14);
            Phone.call(Phone.game, "readImageSet", 14, new ByteArrayInputStream(out.toByteArray()));
            short[] frames = ((short[][]) Phone.get("imageFrames"))[14];
            // Clearing before the assertions leaves slot 14 empty even when one of them fails.
            Phone.call(Phone.game, "clearImageSet", 14);
            assertEquals("the first block's frame", 4, frames[0]);
            assertEquals("the second block's frame keeps its own width", 8, frames[4]);
            assertEquals("and height", 5, frames[5]);
        });
    }

    static byte[] png(int w, int h) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }
}
