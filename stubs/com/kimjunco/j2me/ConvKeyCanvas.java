// Stand-in for the outside library class com.kimjunco.j2me.ConvKeyCanvas, which no registry serves:
// a Canvas that hands paint and key events to the game under its own method names.
package com.kimjunco.j2me;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class ConvKeyCanvas extends Canvas {
    public abstract void pai_m(Graphics graphics);

    public abstract void keyPress_m(int keyCode);

    public abstract void keyReleas_m(int keyCode);

    protected final void paint(Graphics graphics) {
        pai_m(graphics);
    }

    protected final void keyPressed(int keyCode) {
        keyPress_m(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        keyReleas_m(keyCode);
    }

    public final void repai_m() {
        repaint();
    }
}
