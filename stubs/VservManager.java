/*
 * Stand-in for the ad service's VservManager, an outside SDK that is not part of this game. It
 * shows no ad: showAtEnd only ends the MIDlet, the way the host expects.
 */
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservManager {
    private final MIDlet midlet;

    public VservManager(MIDlet midlet, Hashtable config) {
        this.midlet = midlet;
    }

    public void showAtEnd() {
        this.midlet.notifyDestroyed();
    }
}
