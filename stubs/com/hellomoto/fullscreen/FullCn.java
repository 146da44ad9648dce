// Stand-in for Motorola's com.hellomoto.fullscreen.FullCn: a plain MIDP Canvas
// that forwards key presses and releases to KEYPRESSED / KEYRELEASED.
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {
    public FullCn() {
    }

    protected void keyPressed(int keyCode) {
        KEYPRESSED(keyCode);
    }

    protected void keyReleased(int keyCode) {
        KEYRELEASED(keyCode);
    }

    protected abstract void KEYPRESSED(int keyCode);

    protected abstract void KEYRELEASED(int keyCode);
}
