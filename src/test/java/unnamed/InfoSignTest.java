/*
 * Walks right into level 1's first sign, type 12, and checks that it opens an Info dialog about
 * the coin and leaves the active objects, then pages its text with SELECT until the dialog closes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class InfoSignTest {
    @Test
    public void aSignShowsItsDescriptionPageByPage() {
        Phone.startLevel1();
        Object sign = Phone.find("activeObjects", 12);
        Phone.hold("RIGHT");
        Phone.await(() -> Phone.read("dialogMode") == 3);
        Phone.release("RIGHT");
        assertEquals("Info", Phone.get("dialogTitle"));
        String first = String.join(" ", (String[]) Phone.get("dialogLines"));
        assertTrue(first, first.startsWith("This is a coin."));
        assertFalse("the sign is gone", Arrays.asList((Object[]) Phone.get("activeObjects")).contains(sign));

        Phone.press("SELECT");
        // A new page shows as lines that no longer join to the first page's text; the dialog stays
        // open for the last page.
        Phone.await(() -> !first.equals(String.join(" ", (String[]) Phone.get("dialogLines"))));
        assertNotEquals(0, Phone.read("dialogMode"));
        Phone.press("SELECT");
        Phone.await(() -> Phone.read("dialogMode") == 0);
    }
}
