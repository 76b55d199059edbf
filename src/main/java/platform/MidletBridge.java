package platform;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.CNM;

// Joins the MIDlet's life cycle to the phone: CNM hands itself in from its constructor.
public final class MidletBridge {
    public static MIDlet midlet;
    public static final MidletBridge lifecycle = new MidletBridge();

    // startApp: the first start and every start after a pause.
    public void onStart() {
        ((CNM) midlet).startGame();
    }

    // 4 is the destroyed state: the phone is told that the MIDlet has ended.
    public static void changeState(int state) {
        if (state == 4) {
            midlet.notifyDestroyed();
        }
    }

    public static void setCurrent(Display display, Displayable displayable) {
        display.setCurrent(displayable);
    }
}
