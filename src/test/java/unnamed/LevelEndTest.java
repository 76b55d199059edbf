/*
 * Shows that reaching column 69 of level 1 ends it only once all five tokens are taken, then that
 * Next loads level 2, raises maxStage and saves it in the RecordStore.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LevelEndTest {
    static boolean atTheEnd() {
        return (Boolean) Phone.get(Phone.player().getClass(), "wasAtLevelEnd");
    }

    @Test
    public void levelEndNeedsEveryTokenThenShowsTheSummaryAndLevelTwo() throws Exception {
        Phone.startLevel1();
        Phone.place(69, 10);
        Phone.await(LevelEndTest::atTheEnd);
        assertEquals("a token is left: nothing", 0, Phone.read("playState"));

        // Column and row of each token; itemCounts[5] counts those left.
        int[][] tokens = {{28, 8}, {54, 10}, {57, 8}, {62, 10}, {66, 10}};
        for (int[] t : tokens) {
            Phone.place(t[0], t[1]);
        }
        Phone.await(() -> ((int[]) Phone.get("itemCounts"))[5] == 0);
        Phone.place(69, 10);
        Phone.await(() -> Phone.read("playState") == 1);

        Phone.press("SOFT1");
        Phone.await(() -> Phone.read("stage") == 1 && Phone.read("screenMode") == 3 && Phone.read("playState") == 0);
        assertEquals("level 2's map", 64, ((int[]) Phone.get("mapWidths"))[1]);
        assertEquals(1, Phone.read("maxStage"));

        Phone.press("SOFT1");
        Phone.awaitArrived(2);
        RecordStore store = RecordStore.openRecordStore("SaveGameStore", false);
        // Byte 3 of record 1 holds the reached stage: 1 for level 2.
        assertEquals("level 2 reached, saved", 1, store.getRecord(1)[3]);
    }
}
