package platform;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.CNM;

// Joins the MIDlet's life cycle to the phone: CNM hands itself in from its constructor.
public final class MidletBridge {
    /**
     * Read with no null check by onStart and changeState, so neither may run before CNM has handed
     * itself in.
     */
    public static MIDlet midlet;
    public static final MidletBridge lifecycle = new MidletBridge();

    // startApp: the first start and every start after a pause.
    public void onStart() {
        ((CNM) midlet).startGame();
    }

    // 4 is the destroyed state: the phone is told that the MIDlet has ended.
    public static void changeState(int state) {
        // Any other state is ignored here.
        if (state == 4) {
            midlet.notifyDestroyed();
        }
    }

    // Shows the displayable. One that is shown already is left as it is: setting it again would
    // hide it after showing it, and its hideNotify pauses the game.
    public static void setCurrent(Display display, Displayable displayable) {
        if (display.getCurrent() != displayable) {
            display.setCurrent(displayable);
        }
    }
}
