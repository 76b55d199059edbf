/*
 * Calls CNM's static helpers directly: keypad name entry, where one key cycles its letters and a
 * pause or another key confirms one, the high score slot search, and string formatting, splitting
 * and index wrapping.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Rules that the screens rest on, run on CNM's own static code without the emulator.
public class RulesTest {
    static void keys(String digits) {
        for (char c : digits.toCharArray()) {
            CNM.handleNameKey(c);
        }
    }

    @Test
    public void nameEntryCyclesAKeysLettersAndKeepsToItsLength() {
        // A name of at most two letters.
        CNM.startNameEntry(2);
        keys("22222");
        assertEquals("A, B, C, 2, then A again", "A", CNM.getNameString());
        keys("34");
        assertEquals("a new key starts a letter; the third does not fit", "AD", CNM.getNameString());
        CNM.deleteNameChar();
        assertEquals("A", CNM.getNameString());
        // Thirteen ticks with no key are enough to confirm the letter.
        for (int i = 0; i < 13; i++) {
            CNM.tickNameEntry();
        }
        keys("2");
        assertEquals("a pause confirms the letter", "AA", CNM.getNameString());
    }

    @Test
    public void aScoreMustBeatAnEntryToEnterTheTable() {
        // The loaded table's top score is 5000 and its last 1000; a score that only ties an entry
        // goes below it, and -1 means no slot.
        CNM.loadHighScoresRecord();
        assertEquals("a tie keeps the older name", 1, CNM.findScoreSlot(5000));
        assertEquals(0, CNM.findScoreSlot(5001));
        assertEquals(2, CNM.findScoreSlot(1001));
        assertEquals(-1, CNM.findScoreSlot(1000));
    }

    @Test
    public void textIsFormattedSplitAndListsWrap() {
        assertEquals("Loading: 50%", CNM.formatString("Loading: %1%%", new String[] {"50"}));
        // %10 reads the tenth argument, so two-digit numbers are taken whole.
        assertEquals("x-b", CNM.formatString("%10-%2",
                new String[] {"a", "b", "", "", "", "", "", "", "", "x"}));
        // The trailing separator leaves a null last element.
        assertArrayEquals(new String[] {"a", "b", null}, CNM.splitString("a@b@", '@'));
        // Wraps into 0 to 4: -1 becomes 4 and 6 becomes 1, a step of 5.
        assertEquals(4, CNM.wrapIndex(-1, 0, 5));
        assertEquals(1, CNM.wrapIndex(6, 0, 5));
    }
}
