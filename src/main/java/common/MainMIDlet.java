/*
 * The start: the MIDlet the host loads. startApp creates the GameCanvas once and makes it current,
 * and on a later start shows it again; pauseApp pauses the canvas, and destroyApp ends the MIDlet.
 */
package common;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import main.GameCanvas;

public final class MainMIDlet extends MIDlet {

    private GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
        } else {
            canvas.showNotify();
        }
    }

    protected void pauseApp() {
        canvas.pause();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
