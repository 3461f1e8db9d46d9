/*
 * Creates the game canvas on the first start, runs its loop on a new thread and shows it.
 * getInstance lets the canvas end the MIDlet, and showError puts an alert in front of the canvas.
 */
package MiroNex;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet: shows the game canvas and starts its loop.
 */
public final class MiroNex extends MIDlet {
    /**
     * Set by the constructor; FixedScale.setAction reaches the MIDlet through it to call
     * notifyDestroyed.
     */
    private static MiroNex instance;
    FixedScale canvas;

    public MiroNex() {
        instance = this;
    }

    public static MiroNex getInstance() {
        return instance;
    }

    protected final void startApp() throws MIDletStateChangeException {
        // Only the first start builds the canvas and its thread, so a later startApp after
        // pauseApp shows the same canvas without a second loop.
        if (this.canvas == null) {
            try {
                this.canvas = new FixedScale();
            } catch (IOException e) {
                throw new MIDletStateChangeException(e.getMessage());
            }
            new Thread(this.canvas).start();
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }

    /**
     * Shows the message, then the canvas again, back on the level map.
     */
    public final void showError(String message) {
        // State 0 is set first, so the canvas that returns after the alert is on the level map.
        this.canvas.state = 0;
        Display.getDisplay(this).setCurrent(new Alert("Error", message, null, AlertType.ERROR), this.canvas);
    }
}
