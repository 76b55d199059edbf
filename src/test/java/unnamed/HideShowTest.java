/*
 * Pauses the MIDlet as the phone would while the player walks right, checks that play freezes and
 * the reached level is saved, then resumes it and walks on.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class HideShowTest {
    static boolean paused() {
        return (Boolean) Phone.get(Phone.get("gameCanvas").getClass(), "paused");
    }

    @Test
    public void hidingPausesAndSavesShowingResumes() throws Exception {
        Phone.startLevel1();
        Phone.hold("RIGHT");
        Phone.await(() -> Phone.field(Phone.player(), "velocityX") > 0);
        Phone.access().pauseApp();
        assertTrue(paused());
        int x = Phone.field(Phone.player(), "posX");
        // RIGHT is still held for 300 ms, so any step that ran would move the player.
        Thread.sleep(300);
        assertEquals("play stands still", x, Phone.field(Phone.player(), "posX"));
        RecordStore store = RecordStore.openRecordStore("SaveGameStore", false);
        assertArrayEquals("the reached level is saved", new byte[] {0, 0, 0, 0}, store.getRecord(1));

        // RIGHT is released before startApp, so the walk seen afterwards comes from the new hold.
        Phone.release("RIGHT");
        Phone.access().startApp();
        Phone.await(() -> !paused());
        Phone.hold("RIGHT");
        Phone.await(() -> Phone.field(Phone.player(), "posX") > x);
        Phone.release("RIGHT");
    }
}
